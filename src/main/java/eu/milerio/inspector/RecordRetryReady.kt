/*
 * Verifies the ready document's file with staging, then records it there.
 */
package eu.milerio.inspector

internal suspend fun NativeFilesModel.recordRetryReady(ready: StagedDocument) {
    staging.verifiedFile(ready)
    staging.record(ready)
}
