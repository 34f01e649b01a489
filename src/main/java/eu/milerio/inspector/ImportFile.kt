/*
 * Reads a picked document on the IO dispatcher and puts its text into the input state; any failure
 * becomes the "accuracy_invalid" error key.
 */
package eu.milerio.inspector

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFile(
    context: Context,
    uri: Uri,
    input: MutableState<String>,
    error: MutableState<String?>,
) {
    try {
        val text = withContext(Dispatchers.IO) {
            readImportText(context, uri)
        }
        input.value = text
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the general catch below cannot swallow it.
        throw cause
    } catch (cause: Exception) {
        error.value = "accuracy_invalid"
    }
}
