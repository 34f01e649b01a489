/*
 * Serializes a DecodedEpc into JSON text. The fields() entries become members of a nested
 * "decoded" object inside a fixed envelope that marks the analysis as unverified manual input.
 * Numbers are written with toString and strings go through quote. Any other value type fails with
 * error.
 */
package eu.milerio.inspector

object DecodedEpcExport {
    /**
     * Escapes only backslash and double quote. Any character below code 32, such as a newline,
     * makes require throw IllegalArgumentException.
     */
    private fun quote(value: String): String {
        val out = StringBuilder("\"")
        for (ch in value) when (ch) {
            '\\' -> out.append("\\\\")
            '"' -> out.append("\\\"")
            else -> { require(ch.code >= 32); out.append(ch) }
        }
        return out.append('"').toString()
    }

    fun json(decoded: DecodedEpc): String {
        val fields = decoded.fields().entries
            .joinToString(",\n") { entry ->
                val value = when (val stored = entry.value) {
                    is Number -> stored.toString()
                    is String -> quote(stored)
                    else -> error("Invalid decoded field")
                }
                "${quote(entry.key)}:$value"
            }
        return """{
"schemaVersion":1,"kind":"tagqiro.epc-analysis","product":"TAGQIRO","publisher":"EXAMPLE-PUBLISHER",
"source":"user-entered-unknown","hardwareValidated":false,"measurementsIncluded":false,
"provenance":"UNVERIFIED ANALYSIS — manual input; may include simulated identifiers; no hardware observation",
"standard":"GS1 TDS 2.3","standardURL":"https://ref.gs1.org/standards/tds/2.3.0/",
"decoded":{$fields}
}"""
    }
}
