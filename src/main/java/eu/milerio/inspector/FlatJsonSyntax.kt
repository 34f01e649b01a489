/*
 * Validates a flat JSON object in one forward scan. A shared index moves through raw, and local
 * helpers each consume one token and advance it, throwing IllegalArgumentException at the first
 * mismatch. The main loop reads a key, a colon and one value chosen by its first character. It
 * then expects a closing brace or a comma. A normal return means the whole input was accepted.
 */
package eu.milerio.inspector

/**
 * Checks that a document is a single JSON object with at most 32 unique keys whose values are
 * strings, numbers, booleans or null; throws IllegalArgumentException otherwise.
 */
object FlatJsonSyntax {
    fun validate(raw: String) {
        // A leading U+FEFF byte order mark is skipped, so it counts neither as content nor as
        // whitespace.
        var index = if (raw.startsWith('\uFEFF')) 1 else 0
        fun whitespace() {
            while (index < raw.length && raw[index] in " \t\r\n") index++
        }
        fun character(expected: Char) {
            if (index >= raw.length || raw[index++] != expected) throw IllegalArgumentException("Failed requirement.")
        }
        fun string(): String {
            character('"')
            val out = StringBuilder()
            while (true) {
                if (index >= raw.length) throw IllegalArgumentException("document_invalid")
                val value = raw[index++]
                if (value == '"') break
                if (value < ' ') throw IllegalArgumentException("Failed requirement.")
                if (value != '\\') {
                    out.append(value)
                    continue
                }
                if (index >= raw.length) throw IllegalArgumentException("Failed requirement.")
                out.append(when (val escaped = raw[index++]) {
                    '"', '\\', '/' -> escaped
                    'b' -> '\b'
                    'f' -> '\u000C'
                    'n' -> '\n'
                    'r' -> '\r'
                    't' -> '\t'
                    'u' -> {
                        if (index + 4 > raw.length) throw IllegalArgumentException("Failed requirement.")
                        val hex = raw.substring(index, index + 4)
                        if (hex.any { it !in "0123456789abcdefABCDEF" }) throw IllegalArgumentException("Failed requirement.")
                        index += 4
                        hex.toInt(16).toChar()
                    }
                    else -> throw IllegalArgumentException("document_invalid")
                })
            }
            // Reject unpaired surrogates in the decoded text.
            var offset = 0
            while (offset < out.length) {
                if (
                    out[offset].isHighSurrogate() &&
                    offset + 1 < out.length &&
                    out[offset + 1].isLowSurrogate()
                ) offset += 2
                else require(!out[offset++].isSurrogate())
            }
            return out.toString()
        }
        fun number() {
            val start = index
            if (index < raw.length && raw[index] == '-') index++
            if (index >= raw.length) throw IllegalArgumentException("Failed requirement.")
            // A leading zero ends the integer part. In 01 the 1 is left over and fails the later
            // comma-or-brace check.
            if (raw[index] == '0') index++
            else {
                require(raw[index] in '1'..'9')
                while (index < raw.length && raw[index] in '0'..'9') index++
            }
            if (index < raw.length && raw[index] == '.') {
                index++
                val digits = index
                while (index < raw.length && raw[index] in '0'..'9') index++
                require(index > digits)
            }
            if (index < raw.length && raw[index] in "eE") {
                index++
                if (index < raw.length && raw[index] in "+-") index++
                val digits = index
                while (index < raw.length && raw[index] in '0'..'9') index++
                require(index > digits)
            }
            // The limit covers the whole token, including sign, fraction and exponent; for
            // example, -0.5e+3 is 7 characters.
            require(index - start <= 64)
        }
        whitespace()
        character('{')
        whitespace()
        val seen = linkedSetOf<String>()
        // An empty object skips the loop. At end of input, the closing brace check below throws.
        if (index < raw.length && raw[index] != '}') {
            while (true) {
                val key = string()
                // Key length is counted in decoded UTF-16 units. add returns false for a repeated
                // key, and the 33rd distinct key fails the size check.
                require(key.length <= 64 && seen.add(key) && seen.size <= 32)
                whitespace()
                character(':')
                whitespace()
                require(index < raw.length)
                when (raw[index]) {
                    '"' -> string()
                    't',
                    'f',
                    'n' -> {
                        val literal = when (raw[index]) {
                            't' -> "true"
                            'f' -> "false"
                            else -> "null"
                        }
                        // Only the first letter selects the literal, so nul or trux fails here.
                        require(raw.startsWith(literal, index))
                        index += literal.length
                    }
                    '-',
                    in '0'..'9' -> number()
                    else -> throw IllegalArgumentException("document_invalid")
                }
                whitespace()
                if (index < raw.length && raw[index] == '}') break
                character(',')
                whitespace()
            }
        }
        character('}')
        whitespace()
        // Anything after the closing brace and trailing whitespace is rejected.
        require(index == raw.length)
    }
}
