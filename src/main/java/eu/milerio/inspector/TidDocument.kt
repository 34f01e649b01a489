/*
 * Root registry data: schema version, data version, sources, manufacturers and chips.
 */
package eu.milerio.inspector

data class TidDocument(
    val schemaVersion: Int,
    val version: String,
    val sources: List<TidSource>,
    val manufacturers: List<TidManufacturer>,
    val chips: List<TidChip>,
)
