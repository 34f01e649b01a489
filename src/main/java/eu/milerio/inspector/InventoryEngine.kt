/*
 * Keeps per-tag read statistics for one inventory session. start clears the tables and marks the
 * snapshot running, and ingest then folds observation batches into per-tag records, but only while
 * the session is running. snapshot derives a read rate at most once every 250 ms and returns the
 * state with its tags, and stop freezes the status.
 */
package eu.milerio.inspector

class InventoryEngine {
    private val tags = mutableMapOf<String, TagRecord>()
    /**
     * Last cumulative count for each (epc, antenna) pair, used to turn CUMULATIVE counts into
     * deltas.
     */
    private val counts = mutableMapOf<Pair<String, Int>, Int>()
    private var state = Snapshot()
    /**
     * The time and the total reads at the previous rate sample, which the next rate is measured
     * from.
     */
    private var lastSample = 0L
    private var lastReads = 0L

    fun clear() {
        tags.clear(); counts.clear(); state = Snapshot(); lastSample = 0; lastReads = 0
    }

    fun start(
        config: Configuration,
        now: Long = System.currentTimeMillis(),
        simulated: Boolean = true,
        project: String = "",
        projectId: String = ""
    ) {
        tags.clear(); counts.clear()
        state = Snapshot(
            startedAt = now,
            status = "running",
            configuration = config,
            simulated = simulated,
            project = project,
            projectId = projectId
        )
        lastSample = now; lastReads = 0
    }

    fun ingest(batch: List<Observation>) {
        // Batches that arrive before start or after stop are ignored entirely.
        if (state.status != "running") return
        var reads = state.reads
        batch.forEach {
            // Malformed observations are skipped without being counted as dropped.
            if (
                it.epc.isEmpty() ||
                it.count <= 0 ||
                it.antenna <= 0 ||
                !it.rssi.isFinite()
            ) {
                return@forEach
            }
            // Once 10,000 distinct tags are held, observations of new tags are dropped and
            // counted, while known tags still update.
            if (tags[it.epc] == null && tags.size >= 10_000) {
                state = state.copy(
                    droppedObservations = state.droppedObservations + 1
                )
                return@forEach
            }
            val key = it.epc to it.antenna
            if (
                it.semantics == CountSemantics.CUMULATIVE &&
                !counts.containsKey(key) &&
                counts.size >= 40_000
            ) {
                state = state.copy(
                    droppedObservations = state.droppedObservations + 1
                )
                return@forEach
            }
            val previous = counts[key] ?: 0
            val delta = when (it.semantics) {
                CountSemantics.DELTA -> it.count
                // With previous 7, a count of 10 gives delta 3, while a count of 4 is taken as a
                // counter reset and gives delta 4; in both cases the stored count becomes the new
                // value.
                CountSemantics.CUMULATIVE -> if (it.count >= previous) {
                    counts[key] = it.count; it.count - previous
                } else {
                    counts[key] = it.count; it.count
                }
            }
            // A zero delta, such as a repeated cumulative count, leaves the tag untouched.
            if (delta <= 0) return@forEach
            val current = tags[it.epc]
            if (current == null && tags.size >= 10_000) return@forEach
            // The average is weighted by reads: an average of -60 over 3 reads plus -50 with delta
            // 1 gives (-180 - 50) / 4 = -57.5. Latest RSSI and antenna change only for
            // observations no older than lastSeen.
            tags[it.epc] = current?.let { old ->
                old.copy(
                    firstSeen = minOf(old.firstSeen, it.time),
                    lastSeen = maxOf(old.lastSeen, it.time),
                    reads = old.reads + delta,
                    latestRssi = if (it.time >= old.lastSeen) it.rssi else old.latestRssi,
                    minRssi = minOf(old.minRssi, it.rssi),
                    peakRssi = maxOf(old.peakRssi, it.rssi),
                    averageRssi = (old.averageRssi * old.reads + it.rssi * delta) /
                            (old.reads + delta),
                    antenna = if (it.time >= old.lastSeen) it.antenna else old.antenna
                )
            } ?: TagRecord(
                it.epc,
                it.time,
                it.time,
                delta.toLong(),
                it.rssi,
                it.rssi,
                it.rssi,
                it.rssi,
                it.antenna
            )
            reads += delta
        }
        state = state.copy(reads = reads)
    }

    fun snapshot(now: Long = System.currentTimeMillis()): Snapshot {
        // For example, 500 new reads over 500 ms gives a rate of 1000 per second, and history
        // keeps the last 120 rates. Calls made less than 250 ms apart reuse the previous rate.
        if (state.status == "running" && now - lastSample >= 250) {
            val rate = (state.reads - lastReads) * 1000.0 / (now - lastSample)
            state = state.copy(
                rate = rate,
                history = (state.history + rate).takeLast(120)
            )
            lastReads = state.reads
            lastSample = now
        }
        // Tags are re-sorted by epc on every call.
        return state.copy(tags = tags.values.sortedBy { it.epc })
    }

    fun stop(
        interrupted: Boolean = false
    ) {
        // Only a running session changes, so stopping twice keeps the first end time.
        if (state.status == "running") {
            state = state.copy(
                status = if (interrupted) "interrupted" else "stopped",
                endedAt = System.currentTimeMillis(),
                rate = 0.0
            )
        }
    }

}
