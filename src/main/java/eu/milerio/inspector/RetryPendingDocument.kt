package eu.milerio.inspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private suspend fun NativeFilesModel.retryPendingDocument(reference: StagedDocument) {
    // A retry counts one more attempt, from zero bytes and with no failure.
    val ready = reference.copy(
        phase = DocumentPhase.READY,
        exportedBytes = 0,
        failure = null,
        attempt = reference.attempt + 1
    )
    try {
        // If recording fails, the old grant is kept and nothing is persisted.
        withContext(Dispatchers.IO) { recordRetryReady(ready) }
    } catch (e: Exception) {
        markInterruptedPending()
        return
    }
    try {
        releaseGrant(reference)
        persist(ready)
        // Flags reset only after both release and persist succeed.
        mutable.update { it.copy(working = false, retryingDocument = false) }
    } catch (e: Exception) {
        markInterruptedPending()
    }
}

private fun NativeFilesModel.markInterruptedPending() = mutable.update {
    it.copy(
        working = false,
        retryingDocument = true,
        error = "document_interrupted"
    )
}
