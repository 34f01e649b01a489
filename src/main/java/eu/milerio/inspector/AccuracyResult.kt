/*
 * Holds the outcome of an accuracy comparison; percent is matched over expected, or 0.0 when
 * expected is zero.
 */
package eu.milerio.inspector

data class AccuracyResult(
    val expected: Int,
    val matched: Int,
    val missing: Set<String>,
    val unexpected: Set<String>,
    val identityVerified: Boolean,
    val time90Ms: Long?,
    val time95Ms: Long?
) {
    val percent: Double
        get() = if (expected == 0) 0.0 else matched * 100.0 / expected
}
