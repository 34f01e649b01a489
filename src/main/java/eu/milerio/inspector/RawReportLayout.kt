/*
 * Lists the enabled report fields and whether reports are discarded on stop; both default to empty
 * or false.
 */
package eu.milerio.inspector

data class RawReportLayout(
    val fields: List<String> = emptyList(),
    val discardOnStop: Boolean = false
)
