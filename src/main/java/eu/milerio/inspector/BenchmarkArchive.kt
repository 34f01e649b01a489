/*
 * Stores one recorded benchmark result as a status and JSON text.
 */
package eu.milerio.inspector

data class BenchmarkArchive(
    val recordedAt: Long,
    val status: String,
    val json: String
)
