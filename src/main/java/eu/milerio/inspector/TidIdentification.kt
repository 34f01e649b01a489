/*
 * Result of identifying one TID: its fields, confidence, optional manufacturer and chip,
 * candidates and registry provenance.
 */
package eu.milerio.inspector

data class TidIdentification(
    val tid: String,
    val fields: TidFields,
    val confidence: String,
    val manufacturer: String?,
    val chip: TidChip?,
    val candidates: List<String>,
    val registryVersion: String,
    val sources: List<TidSource>,
)
