/*
 * Parses a JSON document whose top level must be one object. It rejects oversized UTF-8 input,
 * input that FlatJsonSyntax.validate refuses and trailing content, and the getters reject wrong
 * value types.
 */
package eu.milerio.inspector

import org.json.JSONObject
import org.json.JSONTokener

internal object LocalDocumentJson {
    fun parse(raw: String, maxBytes: Int): JSONObject {
        require(raw.toByteArray(Charsets.UTF_8).size <= maxBytes)
        FlatJsonSyntax.validate(raw)
        val tokenizer = JSONTokener(raw)
        val root = tokenizer.nextValue() as? JSONObject ?: throw IllegalArgumentException("document_invalid")
        // nextClean returns 0 only at end of input, so any non-whitespace text after the object
        // fails.
        require(tokenizer.nextClean() == 0.toChar())
        return root
    }

    fun string(value: JSONObject, key: String): String =
        value.get(key) as? String ?: throw IllegalArgumentException("document_invalid")

    fun integer(value: JSONObject, key: String): Long {
        val raw = value.get(key)
        // Only Int or Long pass, so a value such as 1.0 is rejected rather than truncated.
        require(raw is Int || raw is Long)
        return (raw as Number).toLong()
    }
}
