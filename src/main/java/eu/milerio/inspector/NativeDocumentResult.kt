/*
 * Holds an optional picked document and an invalid flag, both unset by default.
 */
package eu.milerio.inspector

internal data class NativeDocumentResult(
    val picked: PickedDocument? = null,
    val invalid: Boolean = false
)
