/*
 * Decoded TID fields: allocation class and read bits are always present, and the rest are
 * nullable.
 */
package eu.milerio.inspector

data class TidFields(
    val allocationClass: Int,
    val designerID: Int?,
    val modelNumber: Int?,
    val extended: Boolean?,
    val security: Boolean?,
    val file: Boolean?,
    val readBits: Int,
)
