/*
 * Holds one power level: an Int id and a dBm value as a Double.
 */
package eu.milerio.inspector

data class PowerLevel(val id: Int, val dbm: Double)
