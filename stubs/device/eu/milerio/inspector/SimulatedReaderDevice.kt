/*
 * Stand-in for the UHF reader device and its vendor SDK, which this build does not have. It is not
 * a driver: ReaderAdapter is served by MockReader's simulated tags, and RawInventoryPort turns the
 * simulated reads into raw SDK reports. ReaderDiagnosticsFactory hands it out for every transport.
 */
package eu.milerio.inspector

class SimulatedReaderDevice(
    private val reader: MockReader = MockReader(),
) : ReaderAdapter by reader, RawInventoryPort {
    @Volatile private var armed = false

    override suspend fun armRawProbe(review: RawProbeReview): RawReportLayout {
        check(review.allowedHereConfirmed) { "reader_regionReviewRequired" }
        val device = reader.getReaderInfo()
        check(
            device.id == review.readerId &&
                reader.getReaderCapabilities().region == review.region &&
                reader.getConfiguration() == review.configuration,
        ) { "reader_probeReviewChanged" }
        armed = true
        return RawReportLayout(listOf("epc", "count", "peakRssi", "antenna", "receivedAt"))
    }

    override suspend fun disarmRawProbe() {
        armed = false
    }

    /**
     * One report per EPC seen since the last drain; past maxReports the batch is cut and marked
     * incomplete. Nothing is reported while disarmed or while the inventory is stopped.
     */
    override suspend fun drainRawReports(maxReports: Int): RawSdkBatch {
        if (!armed) return RawSdkBatch(emptyList())
        val now = System.currentTimeMillis()
        val reports = reader.tick().groupBy { it.epc }.map { (epc, reads) ->
            RawSdkReport(epc, reads.sumOf { it.count }, reads.maxOf { it.rssi }.toInt(), reads.first().antenna, now)
        }
        return RawSdkBatch(reports.take(maxReports), mayBeIncomplete = reports.size > maxReports)
    }
}
