/*
 * Grants pro only for a configured, purchased, verified, acknowledged product with now inside
 * [checkedAtMs, validUntilMs).
 */
package eu.milerio.inspector

object EntitlementPolicy {
    fun grantsPro(
        evidence: VerifiedEntitlement?,
        configuredProducts: Set<String>,
        now: Long
    ): Boolean = evidence != null &&
        evidence.productId in configuredProducts &&
        evidence.state == PurchaseState.PURCHASED &&
        evidence.verified &&
        evidence.acknowledged &&
        evidence.checkedAtMs <= now &&
        now < evidence.validUntilMs
}
