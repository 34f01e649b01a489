package eu.milerio.inspector

/**
 * With both defaults, a result has no picked document and is not invalid.
 */
private data class NativeDocumentResult(
    val picked: PickedDocument? = null,
    val invalid: Boolean = false
)
