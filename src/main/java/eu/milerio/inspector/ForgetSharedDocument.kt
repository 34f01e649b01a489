package eu.milerio.inspector

internal suspend fun NativeFilesModel.forgetSharedDocument(reference: StagedDocument) {
    // Only this forget call passes keepSharedFile = true: the receiving app may still read it.
    staging.forget(reference, keepSharedFile = true)
}
