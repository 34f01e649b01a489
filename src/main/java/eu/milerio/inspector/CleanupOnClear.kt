/*
 * Awaits any running sweep, then stops scanning and disconnects the reader while holding the
 * mutex.
 */
package eu.milerio.inspector

import kotlinx.coroutines.sync.withLock

internal suspend fun InspectorModel.cleanupOnClear() {
    sweepJob?.join()
    mutex.withLock {
        try {
            stopLocked(interrupted = true)
            reader.stopTriggerListener()
            reader.disconnect()
        } finally {
            // The store is closed even if stopping or disconnecting the reader throws.
            store.close()
        }
    }
}
