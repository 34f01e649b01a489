/*
 * Holds the probe's phase, its current capture, frozen and used flags, and an error key.
 */
package eu.milerio.inspector

data class RawProbeState(
    val phase: String = "idle",
    val capture: RawProbeCapture? = null,
    val frozen: Boolean = false,
    val errorKey: String? = null,
    val used: Boolean = false
)
