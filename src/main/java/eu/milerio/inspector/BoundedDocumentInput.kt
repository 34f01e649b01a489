package eu.milerio.inspector

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Reads a bounded untrusted import without buffering more than `maxBytes + 1` bytes and without
 * implicitly repairing malformed UTF-8.
 */
object BoundedDocumentInput {
    @Throws(CharacterCodingException::class)
    fun readUtf8(input: InputStream, maxBytes: Int): String {
        require(maxBytes in 1..32 * 1024) { "Failed requirement." }
        // The spare byte shows whether the input is longer than maxBytes without reading any
        // further.
        val buffer = ByteArray(maxBytes + 1)
        var read = 0
        while (read < buffer.size) {
            val count = input.read(buffer, read, buffer.size - read)
            when {
                count < 0 -> break
                // A zero-length read falls back to a single blocking byte read.
                count == 0 -> {
                    val single = input.read()
                    if (single < 0) break
                    buffer[read++] = single.toByte()
                }
                else -> read += count
            }
        }
        // A filled spare byte means the input is too large: with maxBytes 4, reading 5 bytes
        // fails.
        require(read <= maxBytes) { "document_too_large" }
        // Malformed bytes throw CharacterCodingException instead of becoming replacement
        // characters.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(buffer, 0, read))
            .toString()
    }
}
