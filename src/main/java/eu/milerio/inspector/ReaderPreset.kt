/*
 * Checks a stored reader preset against the connected device and its capabilities before its
 * configuration is used; any mismatch fails a require with "preset_incompatible".
 */
package eu.milerio.inspector

import kotlin.math.abs

data class ReaderPreset(
    val name: String,
    val readerId: String,
    val region: String,
    val configuration: Configuration,
    val simulated: Boolean = true,
    val powerDbm: Double? = null,
) {
    /** Returns the unchanged configuration only when it exactly matches current safe capabilities. */
    fun validated(device: ReaderDevice, capabilities: Capabilities): Configuration {
        // Names that are blank, longer than 80 characters or contain control characters are
        // rejected along with device mismatches.
        require(
            name.isNotBlank() &&
                name.length <= 80 &&
                name.none(Char::isISOControl) &&
                readerId == device.id &&
                region == capabilities.region &&
                simulated == device.simulated,
        ) { "preset_incompatible" }
        configuration.validate(capabilities)
        // A non-simulated preset must specify its power.
        require(simulated || powerDbm != null) { "preset_incompatible" }
        if (powerDbm != null) {
            require(
                powerDbm.isFinite() &&
                    capabilities.powers.any {
                    // Power must equal an offered entry with the same ID to within 1e-6 dBm, so
                    // 27.0 matches 27.0000005.
                    it.id == configuration.powerId && abs(it.dbm - powerDbm) < 0.000001
                    },
            ) { "preset_incompatible" }
        }
        // The configuration is returned unchanged, never adjusted to fit.
        return configuration
    }
}
