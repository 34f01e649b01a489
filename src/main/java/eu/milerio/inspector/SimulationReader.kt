/*
 * Declares a reader that can be scripted with scenarios, trigger presses and stepwise ticks.
 */
package eu.milerio.inspector

interface SimulationReader : ReaderAdapter {
    suspend fun scenario(size: Int, lowBattery: Boolean, fail: Boolean)
    suspend fun simulateTrigger(pressed: Boolean)
    suspend fun tick(): List<Observation>
}
