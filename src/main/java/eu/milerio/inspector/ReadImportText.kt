/*
 * Reads a content URI as text and throws IllegalArgumentException when the text is longer than the
 * character limit.
 */
package eu.milerio.inspector

import android.content.Context
import android.net.Uri

private const val MAX_IMPORT_CHARACTERS = 2_000_000

internal fun readImportText(context: Context, uri: Uri): String =
    checkNotNull(context.contentResolver.openInputStream(uri)).bufferedReader().use {
        // One extra slot lets an oversized file be detected and rejected.
        val buffer = CharArray(MAX_IMPORT_CHARACTERS + 1)
        var used = 0
        // A single read may return fewer characters than asked, so the loop runs until end of
        // stream or a full buffer.
        while (used < buffer.size) {
            val read = it.read(buffer, used, buffer.size - used)
            if (read < 0) break
            used += read
        }
        require(used <= MAX_IMPORT_CHARACTERS)
        String(buffer, 0, used)
    }
