/*
 * Stages a document through the write callback, records the staged result, and returns that same
 * reference.
 */
package eu.milerio.inspector

import java.io.OutputStream

internal suspend fun NativeFilesModel.prepareStagedDocument(
    name: String,
    format: ReportFormat,
    mode: DocumentMode,
    write: (OutputStream) -> Unit
): StagedDocument {
    val staged = staging.stage(name, format, mode, write)
    staging.record(staged)
    return staged
}
