package eu.milerio.inspector

/**
 * Unlike forgetSharedDocument, this call does not pass deleteItem = true.
 */
private suspend fun NativeFilesModel.discardPendingDocument(reference: StagedDocument) {
    staging.forget(reference)
}
