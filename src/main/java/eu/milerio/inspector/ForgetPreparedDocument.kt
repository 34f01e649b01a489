package eu.milerio.inspector

/**
 * Same call as forgetWrittenDocument; deleteItem stays at its default.
 */
private suspend fun NativeFilesModel.forgetPreparedDocument(document: StagedDocument) {
    staging.forget(document)
}
