package eu.milerio.inspector

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ReaderConnectionTransaction {
    /**
     * Runs prepare, connect and commit under the mutex; any failure before the commit returns,
     * cancellation included, rolls back the prepared resource and is rethrown.
     */
    suspend fun <T> run(
        mutex: Mutex,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        prepare: () -> T,
        connect: (T) -> Unit,
        commit: (T) -> Unit,
        rollback: (T) -> Unit,
    ) {
        val pending = AtomicReference<T>()
        try {
            withContext(dispatcher) {
                mutex.withLock {
                    // If cancelled while waiting for the lock, nothing is prepared.
                    currentCoroutineContext().ensureActive()
                    val resource = prepare()
                    pending.set(resource)
                    connect(resource)
                    // A cancellation after connect is rolled back instead of committed.
                    currentCoroutineContext().ensureActive()
                    commit(resource)
                    // A committed resource is never rolled back.
                    pending.set(null)
                }
            }
        } catch (failure: Throwable) {
            // NonCancellable lets the rollback run even after cancellation.
            withContext(NonCancellable + dispatcher) {
                mutex.withLock {
                    pending.get()?.let { resource ->
                        try {
                            rollback(resource)
                        } catch (cleanupFailure: Throwable) {
                            // The original failure is kept; rollback errors become suppressed.
                            failure.addSuppressed(cleanupFailure)
                        }
                    }
                }
            }
            throw failure
        }
    }
}
