/*
 * Records a staged document, copies its verified file into the destination URI and reads the
 * destination back. It then reports whether the SHA-256 hash of what was written equals the staged
 * hash. Cancellation is checked on every buffer read.
 */
package eu.milerio.inspector

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class NativeFilesModelVerifiedCheck(
    private val model: NativeFilesModel,
    private val reference: StagedDocument,
) {
    suspend fun verify(): Boolean {
        model.staging.record(reference)
        val file = model.staging.verifiedFile(reference)
        // Throws IllegalStateException when the reference has no destination, after the record
        // call has already run.
        val destination = Uri.parse(checkNotNull(reference.destination))
        val context = currentCoroutineContext()
        // Mode "wt" truncates existing content, so a shorter file leaves no stale trailing bytes.
        checkNotNull(model.resolver.openOutputStream(destination, "wt")).use { output ->
            file.inputStream().use {
                val buffer = ByteArray(32768)
                while (true) {
                    context.ensureActive()
                    val count = it.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.flush()
            }
        }
        // Read the written destination back and compare its hash with the staged one.
        return try {
            checkNotNull(model.resolver.openInputStream(destination)).use {
                DocumentStaging.hash(it) { context.ensureActive() } == reference.sha256
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }
}
