/*
 * Stops scanning under the mutex and then, even if the stop throws, clears scanning and sweeping
 * and marks the reader unavailable.
 */
package eu.milerio.inspector

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun InspectorModel.stopLockedAndMarkUnavailable() {
    mutex.withLock {
        try {
            stopLocked(interrupted = true)
        } finally {
            mutable.update { it.copy(scanning = false, sweeping = false, error = "reader_unavailable") }
        }
    }
}
