/*
 * One epc reading with rssi, count and antenna, timestamped at construction by default.
 */
package eu.milerio.inspector

data class Observation(
    val epc: String,
    val rssi: Double,
    val count: Int = 1,
    val antenna: Int = 1,
    val time: Long = System.currentTimeMillis(),
    val semantics: CountSemantics = CountSemantics.DELTA
)
