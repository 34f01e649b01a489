/*
 * Holds one read session's tags, counters, configuration and project, and exports it as CSV once
 * it has ended. Each CSV row is one tag and repeats the session fields, with text cells passed
 * through csvCell.
 */
package eu.milerio.inspector

import java.util.UUID

data class Snapshot(
    val id: String = UUID.randomUUID().toString(), val startedAt: Long = 0, val endedAt: Long? = null,
    val status: String = "idle", val tags: List<TagRecord> = emptyList(), val reads: Long = 0,
    val rate: Double = 0.0, val history: List<Double> = emptyList(), val configuration: Configuration = Configuration(),
    val simulated: Boolean = true, val droppedObservations: Long = 0, val project: String = "", val projectId: String = ""
) {
    /**
     * True only when the status is stopped or interrupted and an end time is set; csv refuses to
     * export otherwise.
     */
    val finalized: Boolean get() = status in setOf("stopped", "interrupted") && endedAt != null
    fun csv(): String {
        if (!finalized) throw IllegalArgumentException("export_stop_first")
        val header = "product,simulated,epc,read_count,first_seen_ms,last_seen_ms,latest_rssi_dbm,average_rssi_dbm,peak_rssi_dbm,antenna," +
            "session_status,started_at_ms,ended_at_ms,power_table_id,rf_mode_id,gen2_session,dropped_observations,project,project_id"
        // Numeric fields are written raw; only the EPC, the status, the configuration ids and the
        // project fields are quoted.
        val rows = tags.joinToString("\n") {
            "TAGQIRO,$simulated,${csvCell(it.epc)},${it.reads},${it.firstSeen},${it.lastSeen},${it.latestRssi},${it.averageRssi},${it.peakRssi},${it.antenna}," +
                "${csvCell(status)},$startedAt,${endedAt ?: ""},${configuration.powerId},${csvCell(configuration.modeId)},${csvCell(configuration.session)},$droppedObservations,${csvCell(project)},${csvCell(projectId)}"
        }
        // With no tags, rows is empty, so the output is the header followed by a bare newline.
        return "$header\n$rows"
    }
    // Quotes the value and prefixes formula-like content so spreadsheets treat it as text
    private fun csvCell(value: String) = "\"${(if (value.trimStart().firstOrNull() in listOf('=','+','-','@')) "'$value" else value).replace("\"", "\"\"")}\""
}
