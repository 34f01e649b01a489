/*
 * Declares two count semantics, DELTA and CUMULATIVE, with no behaviour attached.
 */
package eu.milerio.inspector

enum class CountSemantics { DELTA, CUMULATIVE }
