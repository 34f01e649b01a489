/*
 * Loads the bundled JSON registry asset and turns it into a validated TidRegistry. load reads the
 * asset through the capped byte reader, and parse then maps each JSON object into the document
 * classes with strict typed accessors. A missing key, a wrong type or a number outside Int range
 * surfaces as IllegalArgumentException, whose message is tid_registry unless TidRegistry's own
 * checks produce a different one.
 */
package eu.milerio.inspector

import android.content.Context
import org.json.JSONObject

object TidRegistryAsset {

    /**
     * get throws JSONException for a missing key, while a present non-string value, even a number,
     * yields null.
     */
    private fun JSONObject.string(key: String): String? = get(key) as? String

    /**
     * Only Int or Long values pass, so 1.0 or a numeric string gives null, and a Long outside Int
     * range also gives null.
     */
    private fun JSONObject.integer(key: String): Int? =
        (get(key).takeIf { it is Int || it is Long } as? Number)
            ?.toLong()
            ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }
            ?.toInt()

    fun load(context: Context): TidRegistry =
        context.assets.open("tid-registry-v1.json").use { input ->
            val raw = readTidRegistryBytes(input).toString(Charsets.UTF_8)
            parse(raw)
        }

    fun parse(raw: String): TidRegistry {
        // This is the same 64,000-byte cap as the stream reader, measured on the UTF-8 encoding,
        // so it also holds when parse is called directly.
        require(raw.toByteArray(Charsets.UTF_8).size <= 64_000) { "tid_registry" }

        // getJSONArray and getJSONObject throw JSONException for a missing key or a non-object
        // element, and that exception is turned into tid_registry below.
        fun objects(parent: JSONObject, key: String): List<JSONObject> {
            val array = parent.getJSONArray(key)
            return (0 until array.length()).map { array.getJSONObject(it) }
        }

        // An absent or JSON null value means the size is unknown; a present value that is not an
        // integer fails rather than being dropped.
        fun bits(parent: JSONObject, key: String): Int? =
            if (parent.isNull(key) || !parent.has(key)) null
            else parent.integer(key) ?: throw IllegalArgumentException("tid_registry")

        return try {
            val root = JSONObject(raw)
            TidRegistry(
                TidDocument(
                    schemaVersion = root.integer("schemaVersion") ?: throw IllegalArgumentException("tid_registry"),
                    version = root.string("version") ?: throw IllegalArgumentException("tid_registry"),
                    sources = objects(root, "sources").map {
                        TidSource(
                            id = it.string("id") ?: throw IllegalArgumentException("tid_registry"),
                            url = it.string("url") ?: throw IllegalArgumentException("tid_registry"),
                            revision = it.string("revision") ?: throw IllegalArgumentException("tid_registry"),
                            section = it.string("section") ?: throw IllegalArgumentException("tid_registry"),
                            checkedAt = it.string("checkedAt") ?: throw IllegalArgumentException("tid_registry"),
                        )
                    },
                    manufacturers = objects(root, "manufacturers").map {
                        TidManufacturer(
                            designerID = it.integer("designerID") ?: throw IllegalArgumentException("tid_registry"),
                            name = it.string("name") ?: throw IllegalArgumentException("tid_registry"),
                            sourceID = it.string("sourceID") ?: throw IllegalArgumentException("tid_registry"),
                        )
                    },
                    chips = objects(root, "chips").map {
                        // Each prefix must be a JSON string, and numbers are not converted; case
                        // and length are checked later by TidRegistry.
                        val prefixes = it.getJSONArray("prefixes")
                        TidChip(
                            id = it.string("id") ?: throw IllegalArgumentException("tid_registry"),
                            designerID = it.integer("designerID") ?: throw IllegalArgumentException("tid_registry"),
                            family = it.string("family") ?: throw IllegalArgumentException("tid_registry"),
                            model = it.string("model") ?: throw IllegalArgumentException("tid_registry"),
                            prefixes = (0 until prefixes.length()).map { index ->
                                prefixes.get(index) as? String ?: throw IllegalArgumentException("tid_registry")
                            },
                            minimumReadBits = it.integer("minimumReadBits") ?: throw IllegalArgumentException("tid_registry"),
                            epcBits = bits(it, "epcBits"),
                            tidBits = bits(it, "tidBits"),
                            userBits = bits(it, "userBits"),
                            sourceID = it.string("sourceID") ?: throw IllegalArgumentException("tid_registry"),
                        )
                    },
                ),
            )
        } catch (cause: IllegalArgumentException) {
            // Rethrown unchanged, so codes such as tid_schema from TidRegistry keep their message.
            throw cause
        } catch (error: Exception) {
            // JSONException and every other failure collapse into the generic registry code.
            throw IllegalArgumentException("tid_registry")
        }
    }
}
