/*
 * Ends one benchmark repetition: stops the reader, ingests a final sample while measuring, then
 * always reports a BenchmarkRun built from the engine's final snapshot. Shared mutable holders
 * carry the flags, first-read time, raw buffer and its budget.
 */
package eu.milerio.inspector

import kotlin.jvm.internal.Ref

internal suspend fun runMeasurement(
    started: Ref.BooleanRef,
    reader: ReaderAdapter,
    sample: suspend () -> List<Observation>?,
    measuring: Ref.BooleanRef,
    completed: Ref.BooleanRef,
    engine: InventoryEngine,
    monotonic: Ref.LongRef,
    onRun: (BenchmarkRun) -> Unit,
    actual: Configuration,
    repetition: Int,
    first: Ref.ObjectRef<Long>,
    raw: MutableList<Observation>,
    truncated: Ref.BooleanRef,
    warmupMs: Long,
    target: String?,
    rawBudget: Ref.IntRef,
) {
    // Nothing was started, so no run is reported.
    if (!started.element) return
    try {
        reader.stopInventory()
        val observations = sample()
        if (measuring.element) {
            BenchmarkRunner.ingest(
                target,
                first,
                monotonic,
                engine,
                rawBudget,
                raw,
                truncated,
                observations,
            )
        }
    } catch (error: Exception) {
        // Marks the run interrupted before rethrowing, so the finally block stops the engine as
        // cancelled and reports it.
        completed.element = false
        throw error
    } finally {
        // The run is always reported, also when the measurement failed.
        val cancelled = !completed.element
        engine.stop(cancelled)
        val final = engine.snapshot()
        // Milliseconds since the stored nanoTime start; zero if measuring never began.
        val duration = if (measuring.element) {
            (System.nanoTime() - monotonic.element) / 1_000_000
        } else 0L
        // Read-weighted mean RSSI: tags averaging −50 over 3 reads and −60 over 1 give −52.5; null
        // with no reads.
        val rssi =
            if (final.reads == 0L) null
            else final.tags.sumOf { it.averageRssi * it.reads } / final.reads
        onRun(
            BenchmarkRun(
                actual,
                repetition + 1,
                duration,
                final.reads,
                final.tags.size,
                rssi,
                first.element,
                raw.toList(),
                truncated.element,
                if (completed.element) "completed" else "interrupted",
                warmupMs,
                target,
            )
        )
    }
}
