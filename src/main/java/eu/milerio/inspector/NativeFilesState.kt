/*
 * Immutable state holder; by default it starts loading, with every other flag false and every
 * value absent.
 */
package eu.milerio.inspector

data class NativeFilesState(
    val loading: Boolean = true,
    val working: Boolean = false,
    val pending: StagedDocument? = null,
    val importRequest: ImportDocumentRequest? = null,
    val preview: DocumentPreview? = null,
    val recovered: Boolean = false,
    val message: String? = null,
    val lastSaved: SavedDocument? = null,
    val failureStage: String? = null,
    val failureCause: String? = null,
) {
    /**
     * A message, saved result, recovery flag or failure details alone never make the state busy.
     */
    val busy get() = loading || working || pending != null || importRequest != null || preview != null
}
