/*
 * Holds one EPC's first and last seen times, read count, RSSI figures and antenna.
 */
package eu.milerio.inspector

data class TagRecord(
    val epc: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val reads: Long,
    val latestRssi: Double,
    val minRssi: Double,
    val peakRssi: Double,
    val averageRssi: Double,
    val antenna: Int,
)
