/*
 * Holds a chosen power id, mode id and session; validate rejects any combination that the given
 * Capabilities does not offer.
 */
package eu.milerio.inspector

data class Configuration(
    val powerId: Int = 200,
    val modeId: String = "mock-fast",
    val session: String = "S0",
) {
    fun validate(cap: Capabilities) {
        // Throws IllegalArgumentException with reader_invalidConfiguration; the defaults pass
        // against default Capabilities, since id 200 comes from level 20.
        require(
            cap.powers.any { it.id == powerId } &&
                cap.modes.any { it.id == modeId } &&
                session in cap.sessions,
        ) { "reader_invalidConfiguration" }
    }
}
