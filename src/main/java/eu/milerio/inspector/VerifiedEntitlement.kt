/*
 * Holds one product's purchase state, verified and acknowledged flags, and two millisecond
 * timestamps.
 */
package eu.milerio.inspector

data class VerifiedEntitlement(
    val productId: String,
    val state: PurchaseState,
    val verified: Boolean,
    val acknowledged: Boolean,
    val validUntilMs: Long,
    val checkedAtMs: Long,
)
