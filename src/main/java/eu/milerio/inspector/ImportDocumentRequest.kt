/*
 * Carries an import document's id and kind, with launched defaulting to false.
 */
package eu.milerio.inspector

data class ImportDocumentRequest(
    val id: String,
    val kind: ImportDocumentKind,
    val launched: Boolean = false,
)
