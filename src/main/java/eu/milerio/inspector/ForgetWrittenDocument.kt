package eu.milerio.inspector

private suspend fun NativeFilesModel.forgetWrittenDocument(reference: StagedDocument) {
    // deleteItem stays at its default, unlike forgetSharedDocument.
    staging.forget(reference)
}
