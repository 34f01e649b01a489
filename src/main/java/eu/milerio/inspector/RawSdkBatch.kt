/*
 * Holds a list of raw reports and a flag, false by default, marking the batch as possibly
 * incomplete.
 */
package eu.milerio.inspector

data class RawSdkBatch(
    val reports: List<RawSdkReport>,
    val mayBeIncomplete: Boolean = false,
)
