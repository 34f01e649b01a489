/*
 * Converts a ReaderPreset to and from an indented JSON object that carries fixed schemaVersion,
 * kind, product and publisher fields. encode checks the name and power, then writes
 * hardwareValidated as false. decode caps the input size, parses it through LocalDocumentJson,
 * checks the fixed fields, reads each value by its type and then checks length limits.
 */
package eu.milerio.inspector

import org.json.JSONObject

internal object PresetTransferJson {
    /**
     * A non-String value, such as the number 5, fails with preset_invalid.
     */
    private fun JSONObject.string(key: String): String =
        get(key).let { value -> value as? String } ?: throw IllegalArgumentException("preset_invalid")

    // Only integral JSON values that fit into an Int are accepted.
    private fun JSONObject.integer(key: String): Int {
        // An Int is widened to Long so both cases share one range check; a Double falls to else
        // and is rejected, even a whole one.
        val value = when (val raw = get(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> throw IllegalArgumentException("preset_invalid")
        }
        // A Long such as 3000000000 is outside Int range and is rejected.
        if (value !in Int.MIN_VALUE..Int.MAX_VALUE) throw IllegalArgumentException("preset_invalid")
        return value.toInt()
    }

    fun encode(preset: ReaderPreset): String {
        // These are the same name limits that decode applies.
        require(preset.name.isNotBlank() && preset.name.length <= 80 && preset.name.none { it.isISOControl() }) { "preset_legacyReview" }
        // A null, NaN or infinite powerDbm is refused, since decode accepts only a finite number.
        val powerDbm = preset.powerDbm?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("preset_legacyReview")
        return JSONObject()
            .put("schemaVersion", 1)
            .put("kind", "reader_preset")
            .put("product", "TAGQIRO")
            .put("publisher", "RF-ID.EU")
            .put("simulated", preset.simulated)
            .put("hardwareValidated", false)
            .put("name", preset.name)
            .put("readerId", preset.readerId)
            .put("region", preset.region)
            .put("powerTableIndex", preset.configuration.powerId)
            .put("powerDbm", powerDbm)
            .put("rfModeId", preset.configuration.modeId)
            .put("session", preset.configuration.session)
            .toString(2)
    }

    fun decode(raw: String): ReaderPreset {
        // Bytes are counted, not characters: 3000 three-byte characters make 9000 bytes and are
        // rejected before parsing.
        if (raw.toByteArray(Charsets.UTF_8).size > 8192) throw IllegalArgumentException("preset_invalid")
        return try {
            val root = LocalDocumentJson.parse(raw, 8192)
            if (root.integer("schemaVersion") != 1 || root.string("kind") != "reader_preset") throw IllegalArgumentException("preset_invalid")
            if (root.string("product") != "TAGQIRO" || root.string("publisher") != "RF-ID.EU") throw IllegalArgumentException("preset_invalid")
            // Only a literal false passes; true or a non-Boolean fails.
            if ((root.get("hardwareValidated") as? Boolean) != false) throw IllegalArgumentException("preset_invalid")
            val simulated = root.get("simulated") as? Boolean ?: throw IllegalArgumentException("preset_invalid")
            // Any finite JSON number is accepted here, whether whole or fractional, unlike the
            // integer fields.
            val powerDbm = (root.get("powerDbm") as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("preset_invalid")
            val preset = ReaderPreset(
                name = root.string("name"),
                readerId = root.string("readerId"),
                region = root.string("region"),
                configuration = Configuration(
                    powerId = root.integer("powerTableIndex"),
                    modeId = root.string("rfModeId"),
                    session = root.string("session"),
                ),
                simulated = simulated,
                powerDbm = powerDbm,
            )
            // Only the name is checked for control characters; an empty modeId or session fails
            // the lower bound of 1.
            if (preset.name.isBlank() || preset.name.length > 80 || preset.name.any { it.isISOControl() }
                || preset.readerId.isBlank() || preset.readerId.length > 256
                || preset.region.isBlank() || preset.region.length > 256
                || preset.configuration.modeId.length !in 1..128
                || preset.configuration.session.length !in 1..16
            ) throw IllegalArgumentException("preset_invalid")
            preset
        } catch (error: IllegalArgumentException) {
            // Keeps the original exception, so its message passes through unchanged.
            throw error
        } catch (error: Exception) {
            // Any other failure, such as a parser error or a missing key, becomes preset_invalid.
            throw IllegalArgumentException("preset_invalid")
        }
    }
}
