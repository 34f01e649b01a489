/*
 * Holds one decoded EPC as hex and binary text plus optional identity fields, and flattens it into
 * a name-to-value map for export. fields() always emits the representation and URI entries and
 * adds each optional value only when it is non-null. The key names for reference and key come from
 * the scheme's family. payloadBits defaults to the binary length minus paddingBits.
 */
package eu.milerio.inspector

data class DecodedEpc(
    val hex: String,
    val binary: String,
    val scheme: String,
    val tagUri: String,
    val identityUri: String,
    val filter: Int? = null,
    val partition: Int? = null,
    val companyPrefix: String? = null,
    val reference: String? = null,
    val referenceLabel: String = "decoder_reference",
    val serial: String? = null,
    val keyLabel: String? = null,
    val key: String? = null,
    val checkDigit: Int? = null,
    val otherFields: Map<String, String> = emptyMap(),
    val paddingBits: Int = 0,
    val payloadBits: Int = binary.length - paddingBits,
) {
    fun fields(): Map<String, Any> = buildMap {
        put("scheme", scheme); put("hex", hex); put("binary", binary)
        put("payloadBits", payloadBits); put("representationBits", binary.length)
        put("paddingBits", paddingBits); put("tagURI", tagUri); put("identityURI", identityUri)
        filter?.let { put("filter", it) }
        partition?.let { put("partition", it) }
        companyPrefix?.let { put("companyPrefix", it) }
        serial?.let { put("serial", it) }
        checkDigit?.let { put("checkDigit", it.toString()) }
        // For a scheme such as SGTIN-96 the family is SGTIN. A scheme with no hyphen keeps its
        // whole name, and any family other than the four named below falls to the location key
        // names.
        val family = scheme.substringBefore('-')
        reference?.let { put(when (family) { "SGTIN" -> "itemReference"; "SSCC" -> "serialReference"; "GRAI" -> "assetType"; "GIAI" -> "individualAssetReference"; else -> "locationReference" }, it) }
        key?.let { put(when (family) { "SGTIN" -> "gtin"; "SSCC" -> "sscc"; "GRAI" -> "grai"; "GIAI" -> "giai"; else -> "gln" }, it) }
        otherFields["decoder_extension"]?.let { put("extensionComponent", it) }
        otherFields["decoder_manager"]?.let { put("generalManagerNumber", it) }
        otherFields["decoder_object"]?.let { put("objectClass", it) }
    }
}
