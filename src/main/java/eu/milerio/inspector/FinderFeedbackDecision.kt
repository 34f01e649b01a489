/*
 * Outcome of one tick: whether feedback may run, and which channels pulse now.
 */
package eu.milerio.inspector

data class FinderFeedbackDecision(
    val eligible: Boolean,
    val sound: Boolean = false,
    val haptics: Boolean = false
)
