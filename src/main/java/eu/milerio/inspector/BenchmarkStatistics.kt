/*
 * Reduces completed runs, grouped by configuration, to repeat count, mean rate and sample standard
 * deviation.
 */
package eu.milerio.inspector

import kotlin.math.sqrt

/** Pure descriptive statistics for completed repetitions. */
object BenchmarkStatistics {
    fun summarize(runs: List<BenchmarkRun>): List<BenchmarkSummary> = runs
        .filter { it.status == "completed" }
        .groupBy { it.configuration }
        .map { (configuration, group) ->
            val rates = group.map { it.readsPerSecond }
            val mean = rates.average()
            // Divides by n−1: rates 10 and 14 give sqrt(8/1)≈2.83; one run gives 0.
            val deviation = if (rates.size < 2) 0.0 else sqrt(rates.sumOf { (it - mean) * (it - mean) } / (rates.size - 1))
            BenchmarkSummary(configuration, rates.size, mean, deviation)
        }
}
