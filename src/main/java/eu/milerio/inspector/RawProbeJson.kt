/*
 * Serializes a finished raw probe capture into a JSON document indented by two spaces. encode
 * first checks that the capture has an end time and a status of stopped or interrupted. It then
 * writes fixed labels that mark the data as unqualified, followed by the capture's metadata, the
 * reader's identity, its configuration and one object per report in list order.
 */
package eu.milerio.inspector

import org.json.JSONArray
import org.json.JSONObject

object RawProbeJson {
    fun encode(capture: RawProbeCapture): String {
        // Throws IllegalArgumentException unless both checks pass, for example when endedAt is
        // null or the status is still "starting".
        require(
            capture.endedAt != null &&
                capture.status in setOf("stopped", "interrupted")
        )
        val reader = capture.reader
        // The qualification flags are written as false whatever the capture holds. With org.json,
        // putting a null value removes the key, so a null errorKey leaves errorKey out of the
        // output.
        return JSONObject()
            .put("schemaVersion", 1)
            .put("product", "TAGQIRO")
            .put("publisher", "EXAMPLE-PUBLISHER")
            .put("dataKind", "unqualified_raw_inventory_probe")
            .put("simulated", capture.simulated)
            .put("countsQualified", false)
            .put("hardwareValidated", false)
            .put("rfStopQualified", false)
            .put("enabledSdkReportFields", JSONArray(capture.reportLayout.fields))
            .put("discardOnStop", capture.reportLayout.discardOnStop)
            .put("countSemantics", "UNKNOWN_SDK_REPORTED_VALUE")
            .put("rssiSemantics", "UNQUALIFIED_SDK_PEAK_RSSI_RAW")
            .put("timeSemantics", "APP_RECEIPT_TIME_NOT_RF_TIMESTAMP")
            .put("id", capture.id)
            .put("status", capture.status)
            .put("startedAtMs", capture.startedAt)
            .put("endedAtMs", capture.endedAt)
            .put("incomplete", capture.incomplete)
            .put("discardedSdkReports", capture.discardedReports)
            .put("errorKey", capture.errorKey)
            .put(
                "reader",
                JSONObject()
                    .put("id", reader.id)
                    .put("model", reader.model)
                    .put("serial", reader.serial)
                    .put("firmware", reader.firmware)
            )
            .put("readerReportedRegion", capture.region)
            .put(
                "configuration",
                JSONObject()
                    .put("powerTableIndex", capture.configuration.powerId)
                    .put("rfModeId", capture.configuration.modeId)
                    .put("session", capture.configuration.session)
            )
            .put(
                "reports",
                JSONArray().apply {
                    // Each report becomes one object that keeps its raw SDK values under the
                    // export's own key names, and an empty report list gives an empty array.
                    capture.reports.forEach { observation ->
                        put(
                            JSONObject()
                                .put("epcSdkRaw", observation.epc)
                                .put(
                                    "sdkReportedCountUnqualified",
                                    observation.sdkReportedCount
                                )
                                .put("sdkPeakRssiRaw", observation.peakRssiRaw)
                                .put("sdkAntennaRaw", observation.antennaRaw)
                                .put("receivedAtMs", observation.receivedAtMs)
                                .put("phase", observation.phase)
                        )
                    }
                }
            )
            .toString(2)
    }
}
