/*
 * Every 250 ms, under model.mutex, feeds one reader tick into the engine and publishes the engine
 * snapshot as the scan state. Cancellation is rethrown, and other exceptions call
 * stopLockedAndMarkUnavailable in a non-cancellable context.
 */
package eu.milerio.inspector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pollReader(model: InspectorModel) {
    try {
        while (isActive) {
            model.mutex.withLock {
                model.engine.ingest(sweepTick(model))
                val next = model.engine.snapshot()
                model.mutable.updateAndGet {
                    // While paused the engine still ingests ticks, but the visible scan stays
                    // frozen.
                    if (it.paused) {
                        it
                    } else {
                        it.copy(scan = next)
                    }
                }
            }
            delay(250L)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        withContext(NonCancellable) {
            model.stopLockedAndMarkUnavailable()
        }
    }
}
