/*
 * Enumerates three purchase states: pending, purchased and revoked.
 */
package eu.milerio.inspector

enum class PurchaseState {
    PENDING,
    PURCHASED,
    REVOKED
}
