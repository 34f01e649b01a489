/*
 * Provides two disconnect helpers: one wraps the adapter's disconnect in a Result, and the other
 * tears down an old probe and adapter, reporting errors.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState

suspend fun disconnectReader(adapter: ReaderAdapter): Result<Unit> = runCatching {
    adapter.disconnect()
}

internal suspend fun disconnectReader(
    oldProbe: RawProbeController?,
    old: ReaderAdapter?,
    onError: (String) -> Unit,
    error: MutableState<String>,
    closing: MutableState<Boolean>
) {
    try {
        // The probe is closed and joined before the adapter disconnects.
        oldProbe?.close()?.join()
        old?.let {
            try {
                it.disconnect()
            } catch (failure: Throwable) {
                error.value = failure.sanitized()
                onError(failure.sanitized())
            }
        }
    } finally {
        // The closing flag is cleared even when teardown throws.
        closing.value = false
    }
}
