/*
 * One chip record: designer, family, model, prefixes, minimum read bits, optional memory sizes and
 * its source ID.
 */
package eu.milerio.inspector

data class TidChip(
    val id: String,
    val designerID: Int,
    val family: String,
    val model: String,
    val prefixes: List<String>,
    val minimumReadBits: Int,
    val epcBits: Int?,
    val tidBits: Int?,
    val userBits: Int?,
    val sourceID: String,
)
