/*
 * Chooses the active staged document, verifies its file, and prunes staging around its cache name.
 */
package eu.milerio.inspector

internal suspend fun NativeFilesModel.resolvePendingDocument(
    savedReference: String?
): StagedDocument? {
    val saved = savedReference?.let { StagedDocument.parse(it) }
    val pending = staging.pending()
    // Pending wins when it exists and the saved reference is absent, unparsed or has the same id;
    // saved id 2 against pending id 3 keeps saved.
    val active = if ((saved == null || saved.id == pending?.id) && pending != null) pending else saved
    active?.let { staging.verifiedFile(it) }
    staging.prune(active?.cacheName)
    return active
}
