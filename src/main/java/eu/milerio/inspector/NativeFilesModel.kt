/*
 * Handles exporting scans and text as staged documents that are then saved to a user-picked
 * location or shared, and importing preset or project files into a preview, publishing all
 * progress through one state flow. An export passes through prepare, which stages the file on the
 * IO dispatcher and persists its reference. markLaunched then moves it from READY to LAUNCHED, and
 * for saves onSaved writes it to the picked content URI and verifies it before dropping the
 * reference. An import goes from beginImport to markImportLaunched to onImported, which decodes
 * the picked file into a preview. The export reference, the import request and the preview are
 * mirrored as JSON strings in SavedStateHandle so init can restore them, and background
 * completions compare id and attempt before touching state.
 */
package eu.milerio.inspector

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The default staging directory is the "exports" folder under the app cache, and shareUri serves
 * files from it under the "<package>.exports" FileProvider authority.
 */
@Suppress("TooManyFunctions")
class NativeFilesModel @JvmOverloads constructor(
    app: Application,
    private val saved: SavedStateHandle,
    internal val staging: DocumentStaging =
        DocumentStaging(File(app.cacheDir, "exports"))
) : AndroidViewModel(app) {
    /**
     * Used for taking and releasing persistable URI permissions on save destinations.
     */
    internal val resolver = app.contentResolver
    internal val mutable = MutableStateFlow(NativeFilesState())
    val state: StateFlow<NativeFilesState> = mutable.asStateFlow()
    /**
     * Holds the most recently launched background job; each new launch replaces the previous
     * reference.
     */
    private var work: Job? = null
    /**
     * Serialises markLaunched so two concurrent launch attempts for one READY document cannot both
     * record it as LAUNCHED.
     */
    private val launchMutex = Mutex()

    init {
        viewModelScope.launch {
            try {
                // Reading the pending reference may touch storage, so it runs on the IO dispatcher
                // before any state is published.
                val reference = saved.get<String>("exportReference")
                val pending =
                    withContext(Dispatchers.IO) {
                        resolvePendingDocument(reference)
                    }
                // An import request is restored only when no export is pending, so a recovered
                // export always takes precedence; the JSON shape is the one written by
                // requestJson.
                val request =
                    if (pending == null) {
                        saved.get<String>("importRequest")?.let { value ->
                            JSONObject(value).let { json ->
                                ImportDocumentRequest(
                                    json.getString("id"),
                                    ImportDocumentKind.valueOf(json.getString("kind")),
                                    json.getBoolean("launched")
                                )
                            }
                        }
                    } else {
                        null
                    }
                val preview =
                    if (pending == null) {
                        // A stored kind of "PRESET" decodes as a preset preview, and any other
                        // kind decodes as a project preview.
                        saved.get<String>("importPreview")?.let { value ->
                            JSONObject(value).let { json ->
                                if (json.getString("kind") == "PRESET") {
                                    DocumentPreview.Preset(
                                        PresetTransferJson.decode(json.getString("json"))
                                    )
                                } else {
                                    DocumentPreview.Project(
                                        ProjectTransferJson.decode(json.getString("json"))
                                    )
                                }
                            }
                        }
                    } else {
                        null
                    }
                // The flag recovered is true when either an export or an import request was
                // restored, and markLaunched refuses documents while it is set.
                mutable.value =
                    NativeFilesState(
                        loading = false,
                        pending = pending,
                        importRequest = request,
                        preview = preview,
                        recovered = pending != null || request != null
                    )
            } catch (ignored: Exception) {
                // Any failure while restoring, such as malformed JSON or an unknown enum name
                // passed to valueOf, ends loading with this message and restores nothing.
                mutable.value = NativeFilesState(loading = false, message = "document_interrupted")
            }
        }
    }

    internal fun persist(reference: StagedDocument) {
        // Saved state is written before the flow update, so a restart after this line sees the
        // newest phase of the reference.
        saved["exportReference"] = reference.json()
        mutable.update { it.copy(pending = reference) }
    }

    /**
     * Produces exactly the fields id, kind and launched that init parses back.
     */
    private fun requestJson(request: ImportDocumentRequest): String = JSONObject()
        .put("id", request.id)
        .put("kind", request.kind.name)
        .put("launched", request.launched)
        .toString()

    fun dismissMessage() = mutable.update { it.copy(message = null) }
    fun viewerUnavailable() = mutable.update {
        it.copy(message = "document_viewer_unavailable")
    }

    /**
     * Does nothing while busy, and otherwise clears earlier failure details before staging. On
     * failure, failureCause keeps at most 80 characters of the exception class name.
     */
    private fun prepare(
        requestedName: String,
        format: ReportFormat,
        mode: DocumentMode,
        write: (OutputStream) -> Unit
    ) {
        if (state.value.busy) return
        mutable.update {
            it.copy(working = true, message = null, failureStage = null, failureCause = null)
        }
        work = viewModelScope.launch {
            var created: StagedDocument? = null
            try {
                val reference =
                    withContext(Dispatchers.IO) {
                        prepareStagedDocument(requestedName, format, mode, write)
                    }
                created = reference
                // If the job was cancelled during staging, this throws into the cancellation
                // branch, so the new file is cleaned up instead of being persisted.
                ensureActive()
                persist(reference)
                mutable.update {
                    it.copy(working = false, recovered = false)
                }
            } catch (cancelled: CancellationException) {
                // A document staged before cancellation is cleaned up without being cancelled itself.
                created?.let {
                    // In an already cancelled coroutine a plain withContext would throw at once,
                    // so NonCancellable lets the cleanup actually run.
                    withContext(NonCancellable + Dispatchers.IO) {
                        forgetPreparedDocument(it)
                    }
                }
                // Rethrowing lets the job finish as cancelled rather than being reported as an
                // export failure.
                throw cancelled
            } catch (exception: Exception) {
                mutable.update {
                    it.copy(
                        working = false,
                        message = "export_failed",
                        failureStage = "prepare",
                        failureCause = exception.javaClass.simpleName.take(80)
                    )
                }
            }
        }
    }

    fun exportSnapshot(scan: Snapshot, format: ReportFormat, mode: DocumentMode = DocumentMode.SAVE) {
        // Only finalized scans with at least one tag can be exported.
        if (!scan.finalized || scan.tags.isEmpty()) {
            mutable.update { it.copy(message = "export_stop_first") }
            return
        }
        // Keeps ASCII letters, digits, hyphen and underscore, up to 80 characters, and falls back
        // to a random UUID if nothing remains. For example, an id of "scan 42/a" becomes
        // "scan42a".
        val safeId = scan.id.filter {
            it in "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_"
        }.take(80).ifEmpty { UUID.randomUUID().toString() }
        // A simulated scan with 3 dropped observations and id "scan42a" gets the name
        // "TAGQIRO-SIMULATION-PARTIAL-scan42a." followed by the format extension.
        val prefix = "TAGQIRO-" +
            (if (scan.simulated) "SIMULATION-" else "") +
            (if (scan.droppedObservations > 0) "PARTIAL-" else "")
        prepare("$prefix$safeId.${format.extension}", format, mode) { output ->
            when (format) {
                ReportFormat.CSV -> output.write(scan.csv().toByteArray(Charsets.UTF_8))
                ReportFormat.JSON -> output.write(
                    SnapshotJson.encode(scan).toString(2).toByteArray(Charsets.UTF_8)
                )
                ReportFormat.PDF -> LocalReport.pdf(scan, output, getApplication<Application>())
            }
        }
    }

    fun exportText(content: String, name: String, mode: DocumentMode = DocumentMode.SAVE) {
        // The name is used unfiltered, and the document is always tagged as JSON whatever the
        // content.
        prepare(name, ReportFormat.JSON, mode) { output ->
            output.write(content.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Matches on id and attempt only, not phase, and is false when nothing is pending. For
     * example, a reference with attempt 1 is stale once the pending document has attempt 2.
     */
    private fun current(reference: StagedDocument) =
        state.value.pending?.let { it.id == reference.id && it.attempt == reference.attempt } == true

    suspend fun markLaunched(request: StagedDocument): StagedDocument? = launchMutex.withLock {
        val active = state.value.pending
        // Only the current READY document can launch, and a recovered one must be retried or
        // discarded first.
        if (active?.id != request.id ||
            active.attempt != request.attempt ||
            active.phase != DocumentPhase.READY ||
            state.value.recovered
        ) {
            return@withLock null
        }
        try {
            val launched = active.copy(phase = DocumentPhase.LAUNCHED)
            // The staged file is checked and the LAUNCHED phase is recorded in staging before the
            // state flow is told.
            withContext(Dispatchers.IO) {
                staging.verifiedFile(launched)
                staging.record(launched)
            }
            currentCoroutineContext().ensureActive()
            // The pending document may have been discarded or replaced during the IO step, and in
            // that case the result is dropped.
            if (!current(active)) return@withLock null
            persist(launched)
            launched
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            // A failure marks the state only when the document is still current, and callers get
            // null in both cases.
            if (current(active)) {
                mutable.update {
                    it.copy(
                        recovered = true,
                        message = "export_failed",
                        failureStage = "launch_prepare",
                        failureCause = exception.javaClass.simpleName.take(80)
                    )
                }
            }
            null
        }
    }

    fun launchFailed(request: StagedDocument) {
        if (current(request)) {
            mutable.update {
                it.copy(recovered = true, message = "document_unavailable")
            }
        }
    }

    fun onSaved(request: StagedDocument, picked: PickedDocument?) {
        // Applies only to the current save-mode document that has already been launched; anything
        // else is ignored.
        val active = state.value.pending?.takeIf {
            it.id == request.id &&
                it.attempt == request.attempt &&
                it.mode == DocumentMode.SAVE &&
                it.phase == DocumentPhase.LAUNCHED
        } ?: return
        if (state.value.working || active.phase == DocumentPhase.WRITING) return
        // A null pick means no destination was chosen, so the staged document is discarded.
        if (picked == null) {
            discardPending()
            return
        }
        // Only content URIs are accepted, since persistable permissions and resolver writes apply
        // to them.
        if (picked.uri.scheme != ContentResolver.SCHEME_CONTENT) {
            launchFailed(request)
            return
        }
        // Only the read and write grant bits are kept. For example, read plus write plus a
        // persistable bit reduces to read plus write.
        val grantFlags =
            picked.grantFlags and
                (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val destination =
            active.copy(
                phase = DocumentPhase.WRITING,
                destination = picked.uri.toString(),
                grantFlags = grantFlags
            )
        try {
            destination.validate()
        } catch (ignored: Exception) {
            launchFailed(request)
            return
        }
        try {
            // A refused persistable grant is ignored, and the write still proceeds.
            resolver.takePersistableUriPermission(picked.uri, grantFlags)
        } catch (ignored: RuntimeException) {
        }
        // The WRITING phase and the destination are persisted before writing, so a restart knows
        // where the document was headed.
        persist(destination)
        mutable.update {
            it.copy(working = true, recovered = false, message = null)
        }
        writeToDestination(destination)
    }

    /**
     * Decides success from the boolean returned by verify() on the IO dispatcher. Only after
     * success does it forget the staged copy, release the grant, drop the saved reference and
     * publish lastSaved with the destination, name, format and hash.
     */
    private fun writeToDestination(reference: StagedDocument) {
        work = viewModelScope.launch {
            try {
                val verified =
                    withContext(Dispatchers.IO) {
                        NativeFilesModelVerifiedCheck(this@NativeFilesModel, reference).verify()
                    }
                if (!current(reference)) return@launch
                // An unverified or failed write keeps the pending document and sets recovered, so
                // retryPending or discardPending can follow.
                if (!verified) {
                    mutable.update {
                        it.copy(working = false, recovered = true, message = "document_not_verified")
                    }
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    forgetWrittenDocument(reference)
                }
                // The grant is released only after the staged copy has been forgotten.
                releaseGrant(reference)
                saved.remove<String>("exportReference")
                val destination = Uri.parse(reference.destination)
                mutable.update {
                    it.copy(
                        working = false,
                        pending = null,
                        message = "document_saved_verified",
                        lastSaved = SavedDocument(
                            destination,
                            reference.fileName,
                            reference.format,
                            reference.sha256
                        )
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                Log.w(
                    "TAGQIRO-files",
                    "Destination write failed: ${exception.javaClass.simpleName}"
                )
                if (current(reference)) {
                    mutable.update {
                        it.copy(
                            working = false,
                            recovered = true,
                            message = "export_failed",
                            failureStage = "destination_write",
                            failureCause = exception.javaClass.simpleName.take(80)
                        )
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no destination was recorded, and errors from releasing the grant are
     * ignored.
     */
    internal fun releaseGrant(reference: StagedDocument) {
        reference.destination?.let { value ->
            try {
                resolver.releasePersistableUriPermission(Uri.parse(value), reference.grantFlags)
            } catch (ignored: RuntimeException) {
            }
        }
    }

    fun retryPending() {
        // Needs a pending document and no running job; the actual retry is delegated to
        // retryPendingDocument.
        val reference = state.value.pending ?: return
        if (state.value.working) return
        mutable.update {
            it.copy(working = true, message = null, failureStage = null, failureCause = null)
        }
        work = viewModelScope.launch {
            retryPendingDocument(reference)
        }
    }

    fun discardPending() {
        val reference = state.value.pending ?: return
        if (state.value.working) return
        // Saved state and the flow drop the document before the background delete, so the UI
        // forgets it at once.
        saved.remove<String>("exportReference")
        mutable.update {
            it.copy(pending = null, working = true, recovered = false, message = null)
        }
        work = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // If discarding throws, releaseGrant is skipped, but the finally block still
                    // clears working.
                    discardPendingDocument(reference)
                }
                releaseGrant(reference)
            } finally {
                mutable.update { it.copy(working = false) }
            }
        }
    }

    fun shareClosed(request: StagedDocument) {
        val active = state.value.pending
        // A share-mode document closes in any phase, as long as id and attempt match.
        if (active?.id != request.id ||
            active.attempt != request.attempt ||
            active.mode != DocumentMode.SHARE
        ) {
            return
        }
        saved.remove<String>("exportReference")
        mutable.update {
            it.copy(working = true, pending = null)
        }
        work = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { forgetSharedDocument(active) }
            } finally {
                mutable.update {
                    it.copy(working = false)
                }
            }
        }
    }

    /**
     * The displayed file name is passed separately from the staged file.
     */
    fun shareUri(reference: StagedDocument): Uri =
        FileProvider.getUriForFile(
            getApplication<Application>(),
            "${getApplication<Application>().packageName}.exports",
            staging.file(reference),
            reference.fileName
        )

    fun beginImport(kind: ImportDocumentKind) {
        // The new request gets a fresh random id and is persisted before the picker is launched.
        if (state.value.busy) return
        val request = ImportDocumentRequest(UUID.randomUUID().toString(), kind)
        saved["importRequest"] = requestJson(request)
        mutable.update {
            it.copy(importRequest = request, recovered = false, message = null)
        }
    }

    /**
     * Returns true only for the first call with a matching, not yet launched request, so repeated
     * calls do not launch the picker twice.
     */
    fun markImportLaunched(id: String): Boolean {
        val request = state.value.importRequest
            ?.takeIf { it.id == id && !it.launched } ?: return false
        val updated = request.copy(launched = true)
        saved["importRequest"] = requestJson(updated)
        mutable.update { it.copy(importRequest = updated) }
        return true
    }

    fun onImported(id: String, picked: PickedDocument?) {
        // Results for an unknown or superseded id are ignored, and a null pick clears the import.
        val request = state.value.importRequest?.takeIf { it.id == id } ?: return
        if (picked == null) {
            clearPreview()
            return
        }
        if (picked.uri.scheme != ContentResolver.SCHEME_CONTENT) {
            importLaunchFailed(id)
            return
        }
        mutable.update {
            it.copy(working = true, recovered = false)
        }
        work = viewModelScope.launch {
            try {
                val result =
                    withContext(Dispatchers.IO) {
                        importPreview(request, picked)
                    }
                ensureActive()
                // The preview is dropped if the job was cancelled or a different request replaced
                // this one during decoding.
                if (state.value.importRequest?.id != id) return@launch
                val encoded =
                    when (result) {
                        is DocumentPreview.Preset -> PresetTransferJson.encode(result.value)
                        is DocumentPreview.Project -> ProjectTransferJson.encode(result.value)
                    }
                // The request kind is stored next to the encoded preview, and init uses that kind
                // to choose the decoder.
                saved["importPreview"] =
                    JSONObject()
                        .put("kind", request.kind.name)
                        .put("json", encoded)
                        .toString()
                saved.remove<String>("importRequest")
                mutable.update {
                    it.copy(working = false, importRequest = null, preview = result)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // The request is removed on failure so it is not restored again.
                saved.remove<String>("importRequest")
                // Only an exception message of exactly "document_too_large" gives a size message.
                // For example, a project import failing that way shows "project_file_too_large",
                // and every other failure maps to the kind's invalid message.
                val message =
                    when (exception.message) {
                        "document_too_large" ->
                            if (request.kind == ImportDocumentKind.PRESET) {
                                "preset_file_too_large"
                            } else {
                                "project_file_too_large"
                            }
                        else -> if (request.kind == ImportDocumentKind.PRESET) {
                            "preset_invalid"
                        } else {
                            "project_invalid"
                        }
                    }
                mutable.update {
                    it.copy(working = false, importRequest = null, message = message)
                }
            }
        }
    }

    fun importLaunchFailed(id: String) {
        if (state.value.importRequest?.id == id) {
            // Clears the import only for the active request, then shows the unavailable message.
            clearPreview()
            mutable.update {
                it.copy(message = "document_unavailable")
            }
        }
    }

    fun clearPreview() {
        // Both saved keys are removed so neither the request nor the preview comes back on
        // restore.
        saved.remove<String>("importPreview")
        saved.remove<String>("importRequest")
        mutable.update {
            it.copy(importRequest = null, preview = null, recovered = false)
        }
    }

    fun retryImport() {
        // Keeps the kind but issues a new id; if busy, the old request is cleared and beginImport
        // starts none.
        val kind = state.value.importRequest?.kind ?: return
        clearPreview()
        beginImport(kind)
    }

    fun clearCompletedCache() {
        // This job is not stored in work, and lastSaved is cleared in finally even when clearing
        // the cache fails.
        if (state.value.busy) return
        mutable.update {
            it.copy(working = true)
        }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { clearStagingCache() }
            } catch (exception: Exception) {
                mutable.update {
                    it.copy(message = "export_failed")
                }
            } finally {
                mutable.update {
                    it.copy(working = false, lastSaved = null)
                }
            }
        }
    }
}
