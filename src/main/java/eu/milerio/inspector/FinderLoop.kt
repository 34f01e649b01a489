/*
 * Repeatedly asks the reader to locate one target tag while this finder session stays current,
 * pausing 350 ms between rounds and publishing each valid reading with its elapsed-realtime
 * timestamp into shared state. Each round holds model.mutex and first re-checks the generation,
 * intent epoch, finding and stopping flags, returning as soon as the session is stale.
 * Cancellation is rethrown, while any other exception stops the finder under the lock and records
 * a reader error, unless a newer session has already taken over.
 */
package eu.milerio.inspector

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.findLoop(
    model: InspectorModel,
    generation: Long,
    requestedEpoch: Long,
    target: String
) {
    try {
        while (isActive) {
            model.mutex.withLock {
                if (generation != model.finderGeneration ||
                    model.state.value.finderIntentEpoch != requestedEpoch ||
                    !model.state.value.finding ||
                    model.state.value.finderStopping
                ) {
                    return
                }
                val reading = model.reader.locateTag(target)
                // Checks for cancellation right after the reader call, so a loop cancelled during
                // it writes nothing to state.
                currentCoroutineContext().ensureActive()
                // Invalid readings are dropped so they never reach the UI.
                val signal = if (FinderFeedbackPolicy.validSignal(reading)) reading else null
                // A dropped reading clears both the signal and its timestamp together.
                val acceptedAt = if (signal != null) SystemClock.elapsedRealtime() else null
                if (generation == model.finderGeneration) {
                    model.mutable.updateAndGet { state ->
                        if (state.finderIntentEpoch != requestedEpoch || !state.finding) {
                            state
                        } else {
                            state.copy(
                                signal = signal,
                                finderSignalElapsedMs = acceptedAt
                            )
                        }
                    }
                }
            }
            delay(350L)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        // NonCancellable lets the cleanup still acquire the lock and update state while the scope
        // is being cancelled.
        withContext(NonCancellable) {
            model.mutex.withLock {
                if (generation != model.finderGeneration ||
                    model.state.value.finderIntentEpoch != requestedEpoch
                ) {
                    return@withContext
                }
                model.stopFinderLocked()
                model.mutable.update { it.copy(error = "reader_unavailable") }
            }
        }
    }
}
