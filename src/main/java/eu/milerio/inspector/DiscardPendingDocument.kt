package eu.milerio.inspector

/**
 * Unlike forgetSharedDocument, this call does not pass keepSharedFile = true.
 */
internal suspend fun NativeFilesModel.discardPendingDocument(reference: StagedDocument) {
    staging.forget(reference)
}
