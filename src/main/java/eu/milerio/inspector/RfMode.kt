package eu.milerio.inspector

/**
 * An RF mode the reader offers: its id, which Configuration.modeId names, and a readable name.
 */
data class RfMode(val id: String, val name: String)
