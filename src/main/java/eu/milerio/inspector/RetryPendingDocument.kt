/*
 * Retries a staged document by recording a READY copy with one more attempt on the IO dispatcher,
 * then releasing the old grant, persisting the copy and clearing working and recovered; any
 * exception flags the document as interrupted.
 */
package eu.milerio.inspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun NativeFilesModel.retryPendingDocument(reference: StagedDocument) {
    // A retry counts one more attempt and starts again from READY.
    val ready = reference.copy(
        phase = DocumentPhase.READY,
        attempt = reference.attempt + 1
    )
    try {
        withContext(Dispatchers.IO) { recordRetryReady(ready) }
    } catch (e: Exception) {
        markInterruptedPending()
        // Returning here skips releasing the old grant and persisting the copy.
        return
    }
    try {
        releaseGrant(reference)
        persist(ready)
        mutable.update { it.copy(working = false, recovered = false) }
    } catch (e: Exception) {
        markInterruptedPending()
    }
}

/**
 * Sets recovered to true, while success resets it to false.
 */
private fun NativeFilesModel.markInterruptedPending() = mutable.update {
    it.copy(
        working = false,
        recovered = true,
        message = "document_interrupted"
    )
}
