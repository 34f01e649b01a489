/*
 * Records one benchmark repetition's counts, timings and raw observations.
 */
package eu.milerio.inspector

data class BenchmarkRun(
    val configuration: Configuration,
    val repetition: Int,
    val elapsedMs: Long,
    val reads: Long,
    val unique: Int,
    val meanRssi: Double?,
    val firstReadMs: Long?,
    val raw: List<Observation>,
    val rawTruncated: Boolean,
    val status: String = "completed",
    val warmupMs: Long = 0,
    val targetEpc: String? = null
) {
    /**
     * Elapsed time is floored at 1 ms, so a zero-length run never divides by zero.
     */
    val readsPerSecond: Double get() = reads * 1000.0 / elapsedMs.coerceAtLeast(1L)
}
