/*
 * Runs the accuracy calculation on the Default dispatcher and puts either its result or an error
 * key into the given Compose states.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun accuracyCheck(
    scan: Snapshot,
    result: MutableState<AccuracyResult?>,
    error: MutableState<String?>,
    input: MutableState<String>,
    count: MutableState<String>,
) {
    // Both states are cleared first, so a skipped or failed run never leaves an earlier result on
    // show.
    result.value = null
    error.value = null
    if (scan.droppedObservations > 0) {
        error.value = "accuracy_incomplete"
        return
    }
    if (input.value.isBlank() && count.value.isBlank()) {
        return
    }
    try {
        val computed = withContext(Dispatchers.Default) {
            accuracyCalculation(scan, input, count)
        }
        // If the caller was cancelled during the calculation, no result is written.
        coroutineContext.ensureActive()
        result.value = computed
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: IllegalArgumentException) {
        error.value = cause.message ?: "accuracy_invalid"
    }
}
