/*
 * Connects the native file model to the system document pickers and to the dialogs around them.
 * NativeFilesHost collects the NativeFilesModel and InspectorModel state flows. Once the file
 * state has stopped loading, it mounts one launcher for a staged export and one for an import
 * request. Each launcher registers with the activity result registry, launches only while the
 * lifecycle is resumed and sends picker results back through model callbacks. The host then shows
 * a progress, recovery or notice dialog, and also a review dialog where an import preview is
 * renamed before InspectorModel imports it.
 */
package eu.milerio.inspector

import android.content.Intent
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

private val placeholderContent: @Composable () -> Unit = {}

private val documentWorkingText: @Composable () -> Unit = { Text(label("document_working")) }

private val progressIndicatorContent: @Composable () -> Unit = { CircularProgressIndicator() }

private val documentRecoveryText: @Composable () -> Unit = { Text(label("document_recovery")) }

private val retryButtonText: @Composable RowScope.() -> Unit =
    { Text(label("document_retry")) }

private val cancelButtonText: @Composable RowScope.() -> Unit =
    { Text(label("cancel")) }

private val noticeTitleText: @Composable () -> Unit = { Text(label("notice")) }

private val okButtonText: @Composable RowScope.() -> Unit =
    { Text("OK") }

private val documentOpenButtonText: @Composable RowScope.() -> Unit =
    { Text(label("document_open")) }

private val documentOpenCancelButtonText: @Composable RowScope.() -> Unit =
    { Text(label("cancel")) }

/**
 * Reading this without a provider above it fails at once with this error; there is no default
 * model.
 */
val LocalNativeFiles = staticCompositionLocalOf<NativeFilesModel> {
    error("Native file host is missing")
}

/**
 * Registers a picker launcher for one staged document attempt and launches it when the document is
 * ready. The callback routes by mode: a share result always ends in shareClosed, whatever it
 * holds; otherwise an invalid result goes to launchFailed and a valid one passes the picked
 * location to onSaved.
 */
@Composable
private fun ExportDocumentLauncher(
    files: NativeFilesModel,
    document: StagedDocument,
    recovered: Boolean
) {
    val registry = checkNotNull(LocalActivityResultRegistryOwner.current).activityResultRegistry
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Keyed by id and attempt, so a retry starts with no launcher until the new registration below
    // sets it, and the previous attempt's launcher is never used.
    var launcher by remember(document.id, document.attempt) {
        mutableStateOf<ActivityResultLauncher<StagedDocument>?>(null)
    }
    DisposableEffect(registry, document.id, document.attempt) {
        // Each attempt has its own registry key, and unregistering on dispose removes the entry
        // when the attempt or the registry changes.
        val localLauncher = registry.register(
            "tagqiro.document.${document.id}.${document.attempt}",
            ExportDocumentContract(document.mode)
        ) { result ->
            if (document.mode == DocumentMode.SHARE) {
                files.shareClosed(document)
            } else if (result.invalid) {
                files.launchFailed(document)
            } else {
                files.onSaved(document, result.picked)
            }
        }
        launcher = localLauncher
        onDispose { localLauncher.unregister() }
    }
    // Lifecycle state is a key, so a document that became ready while the activity was not resumed
    // launches on return.
    LaunchedEffect(document.id, document.attempt, document.phase, recovered, launcher, lifecycleState) {
        if (lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        val current = launcher ?: return@LaunchedEffect
        if (document.phase != DocumentPhase.READY || recovered) return@LaunchedEffect
        // A null from markLaunched stops the launch; the picker gets the document markLaunched
        // returns, not the composed one.
        val launched = files.markLaunched(document) ?: return@LaunchedEffect
        // A launch that throws, for example when no app handles the picker intent, is reported
        // through launchFailed.
        try {
            current.launch(launched)
        } catch (_: RuntimeException) { files.launchFailed(document) }
    }
}

/**
 * Same pattern as the export launcher, keyed by request id alone, so one request keeps one
 * registration; an invalid result goes to importLaunchFailed and a picked one to onImported.
 */
@Composable
private fun ImportDocumentLauncher(
    files: NativeFilesModel,
    request: ImportDocumentRequest,
    recovered: Boolean
) {
    val registry = checkNotNull(LocalActivityResultRegistryOwner.current).activityResultRegistry
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    var launcher by remember(request.id) {
        mutableStateOf<ActivityResultLauncher<ImportDocumentRequest>?>(null)
    }
    DisposableEffect(registry, request.id) {
        val localLauncher = registry.register(
            "tagqiro.import.${request.id}",
            OpenLocalDocumentContract()
        ) { result ->
            if (result.invalid) files.importLaunchFailed(request.id)
            else files.onImported(request.id, result.picked)
        }
        launcher = localLauncher
        onDispose { localLauncher.unregister() }
    }
    LaunchedEffect(request.id, request.launched, recovered, launcher, lifecycleState) {
        if (lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        val current = launcher ?: return@LaunchedEffect
        // Launches only if the request is not marked launched, is not awaiting recovery, and
        // markImportLaunched returns true; the request flag is checked first.
        if (!request.launched && !recovered && files.markImportLaunched(request.id)) {
            try {
                current.launch(request)
            } catch (_: RuntimeException) { files.importLaunchFailed(request.id) }
        }
    }
}

/**
 * The working, recovery and notice dialogs exclude each other and are checked in that order, while
 * the preview dialog is drawn independently and can appear alongside one of them.
 */
@Composable
fun NativeFilesHost(files: NativeFilesModel, model: InspectorModel) {
    val context = LocalContext.current
    val viewTitle = label("document_open")
    val native by files.state.collectAsStateWithLifecycle()
    val main by model.state.collectAsStateWithLifecycle()
    // While the model is loading, no launcher is mounted, so none registers or launches.
    if (!native.loading) {
        native.pending?.let {
            ExportDocumentLauncher(files, it, native.recovered)
        }
        native.importRequest?.let {
            ImportDocumentLauncher(files, it, native.recovered)
        }
    }
    if (native.working) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(label("document_working")) },
            text = {
                CircularProgressIndicator()
            },
            confirmButton = {}
        )
    } else if (native.recovered && (native.pending != null || native.importRequest != null)) {
        // Both buttons favour the export: when a pending document and an import request both
        // exist, retry and cancel act on the pending document.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(label("document_recovery")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A model message replaces the default hint, and because the notice branch is
                    // an else, that message is not also shown as a notice here.
                    Text(label(native.message ?: "document_recovery_hint"))
                    native.pending?.let { Text(it.fileName) }
                }
            },
            confirmButton = {
                TextButton(onClick = { if (native.pending != null) files.retryPending() else files.retryImport() }) {
                    Text(label("document_retry"))
                }
            },
            dismissButton = {
                TextButton(onClick = { if (native.pending != null) files.discardPending() else files.clearPreview() }) {
                    Text(label("cancel"))
                }
            }
        )
    } else if (native.message != null) {
        AlertDialog(
            onDismissRequest = files::dismissMessage,
            title = { Text(label("notice")) },
            text = {
                Column {
                    Text(label(native.message!!))
                    if (native.message == "document_saved_verified") native.lastSaved?.let { Text(it.fileName) }
                }
            },
            confirmButton = {
                TextButton(onClick = files::dismissMessage) {
                    Text("OK")
                }
            },
            dismissButton = {
                if (native.message == "document_saved_verified") native.lastSaved?.let { saved ->
                    TextButton(onClick = {
                        try {
                            // Opens the saved file through a chooser with a read grant on its URI;
                            // a RuntimeException, such as no viewer app, calls viewerUnavailable
                            // instead.
                            context.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_VIEW).setDataAndType(saved.uri, saved.format.mime)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                viewTitle
                            ))
                        } catch (_: RuntimeException) { files.viewerUnavailable() }
                    }) { Text(label("document_open")) }
                }
            }
        )
    }
    // The edited name survives recreation and is reset whenever a different preview arrives, since
    // pending is the rememberSaveable key.
    native.preview?.let { pending ->
        var name = rememberSaveable(pending) { mutableStateOf(when (pending) {
            is DocumentPreview.Preset -> pending.value.name
            is DocumentPreview.Project -> pending.value.name
        }) }
        val preset = pending as? DocumentPreview.Preset
        val idle = !main.scanning && !main.sweeping && !main.diagnosticAcquiring && !main.finding && !main.finderStopping
        // Exact, case-sensitive match against existing names of the same kind; an existing preset
        // "Dock" blocks "Dock" but not "dock".
        val duplicate = if (preset != null) main.presets.any { it.name == name.value }
        else main.projects.any { it.name == name.value }
        // Confirm imports a copy carrying the edited name, then clears the preview; it is enabled
        // only when idle, connected for a preset, and the name is neither blank nor a duplicate.
        AlertDialog(onDismissRequest = files::clearPreview, title = {
            Text(label(if (preset != null) "preset_review" else "project_import_review"))
        }, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Input is cut to 80 characters for a preset and 120 for a project, so a longer
                // paste keeps only its start.
                OutlinedTextField(name.value, { name.value = it.take(if (preset != null) 80 else 120) },
                    modifier = Modifier.fillMaxWidth().testTag("import_name"),
                    label = { Text(label(if (preset != null) "preset_name" else "project")) },
                    singleLine = true)
                if (preset != null) {
                    Text(label(if (preset.value.simulated) "simulation" else "preset_external_source"))
                    Text(label("preset_review_hint"))
                    Text(buildString {
                        append(preset.value.readerId).append('\n').append(preset.value.region)
                        append('\n').append(preset.value.powerDbm).append(" dBm · ")
                        append(preset.value.configuration.powerId).append(" / ")
                        append(preset.value.configuration.modeId).append(" / ")
                        append(preset.value.configuration.session)
                    })
                    if (!main.connected) Text(label("preset_reader_required"))
                } else {
                    val project = (pending as DocumentPreview.Project).value
                    Text(label("project_metadata_only"))
                    Text(project.notes)
                }
                if (duplicate) Text(label(if (preset != null) "preset_exists" else "project_exists"),
                    color = MaterialTheme.colorScheme.error)
            }
        }, confirmButton = {
            TextButton(onClick = {
                when (pending) {
                    is DocumentPreview.Preset -> model.importPreset(pending.value.copy(name = name.value))
                    is DocumentPreview.Project -> model.importProject(pending.value.copy(name = name.value))
                }
                files.clearPreview()
            }, enabled = idle && (preset == null || main.connected) &&
                name.value.isNotBlank() && !duplicate,
                modifier = Modifier.testTag("import_save")) {
                Text(label(if (preset != null) "preset_save_import" else "project_import_save"))
            }
        }, dismissButton = { TextButton(onClick = files::clearPreview) { Text(label("cancel")) } })
    }
}
