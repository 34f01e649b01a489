/*
 * Immutable record of one EPC with its reported count, raw RSSI and antenna, receive time and
 * phase label.
 */
package eu.milerio.inspector

data class RawSdkReport(
    val epc: String,
    val sdkReportedCount: Int,
    val peakRssiRaw: Int,
    val antennaRaw: Int,
    val receivedAtMs: Long,
    val phase: String = "requested_interval",
)
