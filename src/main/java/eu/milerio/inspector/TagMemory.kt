/*
 * Holds one tag's EPC, TID, user and chip values as four strings.
 */
package eu.milerio.inspector

data class TagMemory(
    val epc: String,
    val tid: String,
    val user: String,
    val chip: String,
)
