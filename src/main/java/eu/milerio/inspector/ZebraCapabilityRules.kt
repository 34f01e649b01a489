/*
 * Guards throw with a short key as message; powerLevels also converts values.
 */
package eu.milerio.inspector

/** Pure capability guards for Zebra reader data. */
object ZebraCapabilityRules {
    /**
     * Each index becomes the level's position; 2700 becomes 27.0.
     */
    fun powerLevels(hundredthDbm: IntArray): List<PowerLevel> {
        require(hundredthDbm.isNotEmpty() && hundredthDbm.size <= 4096) { "reader_capabilitiesUnavailable" }
        return hundredthDbm.indices.map { PowerLevel(it, hundredthDbm[it] / 100.0) }
    }
    fun requireConfiguredRegion(region: String?, countryCode: Int) {
        check(!region.isNullOrBlank() && countryCode != 0) { "reader_regionUnset" }
    }
    /**
     * Returns the sole entry; [0] or two entries throw IllegalStateException.
     */
    fun singleAntenna(available: ShortArray): Int {
        check(available.size == 1 && available.single() > 0) { "reader_antennaUnsupported" }
        return available.single().toInt()
    }
    fun powerOnlyChange(
        request: Configuration,
        current: Configuration,
        cap: Capabilities,
    ) {
        request.validate(cap)
        // Mode and session must match current, so only other settings may change.
        check(request.modeId == current.modeId && request.session == current.session) { "reader_configurationNotQualified" }
    }
    /**
     * Always throws; Nothing return lets callers use it as an expression.
     */
    fun requireQualifiedInventory(): Nothing = throw IllegalStateException("reader_inventoryNotQualified")
}
