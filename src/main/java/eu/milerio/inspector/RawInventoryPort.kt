/*
 * Declares suspending operations to arm a raw probe, disarm it, and drain batches of reports.
 */
package eu.milerio.inspector

interface RawInventoryPort {
    suspend fun armRawProbe(review: RawProbeReview): RawReportLayout
    suspend fun disarmRawProbe()
    suspend fun drainRawReports(maxReports: Int): RawSdkBatch
}
