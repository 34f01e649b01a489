@file:JvmName("TidRegistryKt")

package eu.milerio.inspector

import java.io.InputStream

fun readTidRegistryBytes(input: InputStream): ByteArray {
    val limit = 64_000
    // One byte over the limit, so an oversized stream fails the check instead of being silently
    // truncated.
    val readBytes = ByteArray(limit + 1)
    var read = 0
    while (read < readBytes.size) {
        val chunk = input.read(readBytes, read, readBytes.size - read)
        if (chunk < 0) break
        // A zero-length read falls back to a single-byte read, so the loop keeps advancing.
        if (chunk == 0) {
            val byte = input.read()
            if (byte < 0) break
            readBytes[read] = byte.toByte()
            read++
        } else {
            read += chunk
        }
    }
    require(read <= limit) { "tid_registry" }
    return readBytes.copyOf(read)
}
