/*
 * Lists the reader options a Configuration may pick from; its validate accepts only power ids,
 * mode ids and sessions found here.
 */
package eu.milerio.inspector

/**
 * Default powers give 26 levels, with ids from 50 to 300 in steps of 10.
 */
data class Capabilities(
    val powers: List<PowerLevel> = (5..30).map { PowerLevel(it * 10, it.toDouble()) },
    val modes: List<RfMode> = listOf(
        RfMode("mock-fast", "Simulation · Fast"),
        RfMode("mock-stable", "Simulation · Stable"),
    ),
    val sessions: List<String> = listOf("S0", "S1", "S2", "S3"),
    val features: Set<String> = setOf("inventory", "read", "write", "locate", "trigger"),
    val region: String = "SIMULATION — no RF transmission",
)
