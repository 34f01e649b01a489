/*
 * Holds one registry manufacturer entry, keyed by its designer ID and tied to a source.
 */
package eu.milerio.inspector

data class TidManufacturer(
    val designerID: Int,
    val name: String,
    val sourceID: String,
)
