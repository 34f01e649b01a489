/*
 * Holds one configuration's repeat count, mean reads-per-second and standard deviation.
 */
package eu.milerio.inspector

data class BenchmarkSummary(val configuration: Configuration, val repeats: Int, val meanRate: Double, val standardDeviation: Double)
