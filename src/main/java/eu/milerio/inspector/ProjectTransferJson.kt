/*
 * Writes a project's metadata as a JSON document with fixed marker fields, and reads such a
 * document back into a LocalProject. encode validates the project and bounds its timestamp before
 * writing. decode parses under a byte limit through LocalDocumentJson, checks each marker exactly,
 * then rebuilds and revalidates the project. Any exception in decode becomes
 * IllegalArgumentException("project_invalid").
 */
package eu.milerio.inspector

import org.json.JSONObject

object ProjectTransferJson {
    /**
     * 16 × 1024 = 16384, the limit handed to LocalDocumentJson.parse.
     */
    const val MAX_BYTES = 16 * 1024

    fun encode(project: LocalProject): String {
        project.validate()
        // Timestamp must lie between the epoch and the start of year 10000
        require(project.createdAt in 0..253_402_300_799_999L) { "project_invalid" }
        return JSONObject()
            .put("schemaVersion", 1)
            .put("kind", "project_metadata")
            .put("product", "TAGQIRO")
            .put("publisher", "VENDOR.EXAMPLE")
            .put("measurementsIncluded", false)
            .put("hardwareValidated", false)
            .put("sourceProjectId", project.id)
            .put("name", project.name)
            .put("notes", project.notes)
            .put("createdAtMs", project.createdAt)
            .toString(2)
    }

    fun decode(raw: String): LocalProject = try {
        val value = LocalDocumentJson.parse(raw, MAX_BYTES)
        require(LocalDocumentJson.integer(value, "schemaVersion") == 1L) { "project_invalid" }
        require(LocalDocumentJson.string(value, "kind") == "project_metadata") { "project_invalid" }
        require(LocalDocumentJson.string(value, "product") == "TAGQIRO") { "project_invalid" }
        require(LocalDocumentJson.string(value, "publisher") == "VENDOR.EXAMPLE") { "project_invalid" }
        // The type check comes first because JSONObject.getBoolean also accepts the strings "true"
        // and "false".
        require(value.get("hardwareValidated") is Boolean && value.getBoolean("hardwareValidated").not()) {
            "project_invalid"
        }
        require(value.get("measurementsIncluded") is Boolean && value.getBoolean("measurementsIncluded").not()) {
            "project_invalid"
        }
        val createdAt = LocalDocumentJson.integer(value, "createdAtMs")
        // This is the same range that encode enforces, so every exported timestamp is accepted
        // again on import.
        require(createdAt in 0..253_402_300_799_999L) { "project_invalid" }
        LocalProject(
            id = LocalDocumentJson.string(value, "sourceProjectId"),
            name = LocalDocumentJson.string(value, "name"),
            notes = LocalDocumentJson.string(value, "notes"),
            createdAt = createdAt,
        ).also { project ->
            project.validate()
            // The id may contain no control character at all, while name and notes reject only
            // NUL, so line breaks and tabs survive in them.
            require(project.id.none(Char::isISOControl) &&
                !project.name.contains('\u0000') &&
                !project.notes.contains('\u0000')
            )
        }
    } catch (e: Exception) {
        throw IllegalArgumentException("project_invalid")
    }
}
