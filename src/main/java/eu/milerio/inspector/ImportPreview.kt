/*
 * Reads the picked document as size-capped UTF-8 text and decodes it as a preset when the request
 * kind is PRESET, otherwise as a project.
 */
package eu.milerio.inspector

internal suspend fun NativeFilesModel.importPreview(
    request: ImportDocumentRequest,
    picked: PickedDocument
): DocumentPreview {
    // Read limit in bytes, depending on the import kind.
    val limit = if (request.kind == ImportDocumentKind.PRESET) {
        8192
    } else {
        ProjectTransferJson.MAX_BYTES
    }
    // checkNotNull throws if the resolver yields no stream; use closes the stream even when
    // reading throws.
    val text = checkNotNull(resolver.openInputStream(picked.uri)).use { input ->
        BoundedDocumentInput.readUtf8(input, limit)
    }
    return if (request.kind == ImportDocumentKind.PRESET) {
        DocumentPreview.Preset(PresetTransferJson.decode(text))
    } else {
        DocumentPreview.Project(ProjectTransferJson.decode(text))
    }
}
