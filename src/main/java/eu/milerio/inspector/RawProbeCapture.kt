/*
 * Records one raw probe capture: its reader, region, configuration, report layout, timing, status,
 * collected reports, discard count and error key. Defaults give each capture a random UUID id and
 * the current time as its start.
 */
package eu.milerio.inspector

import java.util.UUID

data class RawProbeCapture(
    val id: String = UUID.randomUUID().toString(),
    val reader: ReaderDevice,
    val region: String,
    val configuration: Configuration,
    val reportLayout: RawReportLayout = RawReportLayout(),
    val startedAt: Long = System.currentTimeMillis(),
    val endedAt: Long? = null,
    val status: String = "starting",
    val reports: List<RawSdkReport> = emptyList(),
    val discardedReports: Long = 0,
    val incomplete: Boolean = false,
    val errorKey: String? = null
) {
    /**
     * Reads the reader's flag each time, so it always matches the reader.
     */
    val simulated: Boolean get() = reader.simulated

    /** Always false for raw probe captures. */
    val countsQualified: Boolean get() = false
}
