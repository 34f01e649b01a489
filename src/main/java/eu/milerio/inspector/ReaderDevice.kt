/*
 * Holds a reader's identity fields, whose defaults all describe a simulated reader.
 */
package eu.milerio.inspector

data class ReaderDevice(
    val id: String = "mock-001",
    val model: String = "Virtual UHF Reader",
    val serial: String = "SIM-0001",
    val firmware: String = "mock-0.1.0",
    val simulated: Boolean = true
)
