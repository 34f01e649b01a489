/*
 * Describes a report file staged for export and keeps its metadata valid. validate() enforces
 * every field rule. json() runs validate() before serializing, and parse() runs it after reading,
 * so a record that breaks a rule is never written and never accepted when read back. Unknown enum
 * names make parse throw.
 */
package eu.milerio.inspector

import org.json.JSONObject

data class StagedDocument(
    val id: String,
    val fileName: String,
    val format: ReportFormat,
    val mode: DocumentMode,
    val bytes: Long,
    val sha256: String,
    val phase: DocumentPhase = DocumentPhase.READY,
    val destination: String? = null,
    val grantFlags: Int = 0,
    val attempt: Int = 0
) {
    /**
     * The cache file name uses the id rather than the user-facing fileName, so two documents with
     * the same fileName still get separate cache entries.
     */
    val cacheName: String get() = "$id.${format.extension}"

    fun validate() {
        // Only the lowercase, hyphenated 8-4-4-4-12 hex form passes, so an uppercase UUID string
        // is rejected.
        require(id.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
        // Blocking both slash kinds and control characters keeps the name to one path segment with
        // no embedded line breaks.
        require(fileName.length in 1..160 && fileName.none { it == '/' || it == '\\' || it.isISOControl() })
        require(fileName.endsWith(".${format.extension}"))
        // At most 32 MiB
        require(bytes in 1L..DocumentStaging.MAX_FILE_BYTES)
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        require(destination == null || destination.toByteArray().size <= 4096 && destination.startsWith("content://"))
        // A document in the WRITING phase must already have a destination.
        require(phase != DocumentPhase.WRITING || destination != null)
        require(attempt in 0..1000)
    }

    /**
     * Output carries "version": 1, which parse requires; a null destination is left out, and
     * parse's isNull reads it back as null.
     */
    fun json(): String {
        validate()
        return JSONObject()
            .put("version", 1).put("id", id).put("fileName", fileName).put("format", format.name)
            .put("mode", mode.name).put("bytes", bytes).put("sha256", sha256).put("phase", phase.name)
            .put("destination", destination).put("grantFlags", grantFlags).put("attempt", attempt)
            .toString()
    }

    companion object {
        fun parse(raw: String): StagedDocument {
            val obj = LocalDocumentJson.parse(raw, 8192)
            require(LocalDocumentJson.integer(obj, "version") == 1L)
            // A missing "attempt" defaults to 0, and the new object is validated before it is
            // returned.
            return StagedDocument(
                obj.getString("id"), obj.getString("fileName"), enumValueOf(obj.getString("format")),
                enumValueOf(obj.getString("mode")), obj.getLong("bytes"), obj.getString("sha256"),
                enumValueOf(obj.getString("phase")),
                if (obj.isNull("destination")) null else obj.getString("destination"),
                obj.getInt("grantFlags"), obj.optInt("attempt", 0)
            ).also { it.validate() }
        }
    }
}
