package eu.milerio.inspector

internal suspend fun NativeFilesModel.forgetWrittenDocument(reference: StagedDocument) {
    // keepSharedFile stays at its default, unlike forgetSharedDocument.
    staging.forget(reference)
}
