package eu.milerio.inspector

/**
 * Same call as forgetWrittenDocument; keepSharedFile stays at its default.
 */
internal suspend fun NativeFilesModel.forgetPreparedDocument(document: StagedDocument) {
    staging.forget(document)
}
