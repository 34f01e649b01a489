/*
 * Carries the reader id, region, configuration and a confirmation flag that armRawProbe takes.
 */
package eu.milerio.inspector

data class RawProbeReview(
    val readerId: String,
    val region: String,
    val configuration: Configuration,
    val allowedHereConfirmed: Boolean
)
