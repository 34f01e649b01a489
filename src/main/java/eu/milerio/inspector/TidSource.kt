/*
 * Immutable record of five strings for a TID source; equality compares all five.
 */
package eu.milerio.inspector

data class TidSource(
    val id: String,
    val url: String,
    val revision: String,
    val section: String,
    val checkedAt: String,
)
