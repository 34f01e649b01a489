package eu.milerio.inspector

private suspend fun NativeFilesModel.forgetSharedDocument(reference: StagedDocument) {
    // Only this forget call passes deleteItem = true.
    staging.forget(reference, deleteItem = true)
}
