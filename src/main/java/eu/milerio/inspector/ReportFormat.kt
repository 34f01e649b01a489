package eu.milerio.inspector

/** Report file format with its extension and MIME type. */
enum class ReportFormat(val extension: String, val mime: String) {
    /**
     * Extensions carry no leading dot.
     */
    CSV("csv", "text/csv"),
    JSON("json", "application/json"),
    PDF("pdf", "application/pdf"),
}
