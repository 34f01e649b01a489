/*
 * Compose panels for the inspector's tools: decoding a typed EPC, checking scan accuracy against
 * expected EPCs or a count, a full-screen demo dialog, managing projects and presets, and
 * previewing encoded batches. Form input lives in remembered local state. Work is handed to
 * decodeEpc, accuracyCheck, SgtinEncoder, InspectorModel or the LocalNativeFiles handler, and
 * their results come back as state that recomposes the panel. The project and preset panels share
 * one lock: edits are disabled while the reader scans, sweeps, acquires diagnostics, finds or
 * stops the finder, or while a file operation is busy. Exports are JSON text passed to
 * SaveTextAction.
 */
package eu.milerio.inspector

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes the EPC typed into the field and shows either the decoded fields with a JSON save
 * action, or an error; decoding reruns whenever the text changes.
 */
@Composable
fun DecoderPanel() {
    val value = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<DecodedEpc?>(null) }
    // Holds a label key, not display text: the exception message is passed through label() when
    // shown.
    val error = remember { mutableStateOf<String?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the input text, so each edit cancels the running decode and starts a fresh one;
    // both outputs are cleared first so an old result never sits beside new input.
    LaunchedEffect(value.value) {
        result.value = null
        error.value = null
        // Blank input stops here with nothing shown, neither a result nor an error.
        if (value.value.isBlank()) return@LaunchedEffect
        try {
            // Decoding runs on Dispatchers.Default, off the main thread, so a long input does not
            // block composition.
            val decoded = withContext(Dispatchers.Default) { decodeEpc(value) }
            // If a newer edit cancelled this effect while decoding ran, this throws instead of
            // storing a result for text that is no longer in the field.
            ensureActive()
            result.value = decoded
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really ends; only IllegalArgumentException
            // from the decoder becomes an error message.
            throw e
        } catch (e: IllegalArgumentException) {
            // A null message leaves error null, so nothing is shown for that failure.
            error.value = e.message
        }
    }
    Panel(label("decoder")) {
        Text(label("decoder_scope"))
        Text(label("decoder_manual_provenance"), style = MaterialTheme.typography.labelSmall)
        Text(label("decoder_source"), style = MaterialTheme.typography.bodySmall)
        // Input is cut to its first 125 characters on every change; Done only hides the soft
        // keyboard, since decoding already follows each edit.
        OutlinedTextField(
            value = value.value,
            onValueChange = { value.value = it.take(125) },
            label = { Text(label("targetEPC")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("decoder_input"),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { keyboard?.hide() })
        )
        error.value?.let { Text(label(it), color = MaterialTheme.colorScheme.error) }
        result.value?.let { decoded ->
            DecodedEpcContent(decoded)
            // The export file name embeds the decoded scheme, so a scheme X gives
            // TAGQIRO-UNVERIFIED-ANALYSIS-X.json.
            SaveTextAction(
                DecodedEpcExport.json(decoded),
                "TAGQIRO-UNVERIFIED-ANALYSIS-${decoded.scheme}.json",
                label("decoder_save")
            )
        }
    }
}

/**
 * Lists a decoded EPC's fields in a fixed order inside a selectable column, skipping each optional
 * field that is null.
 */
@Composable
fun DecodedEpcContent(d: DecodedEpc) {
    SelectionContainer {
        Column(
            Modifier.testTag("decoder_result"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(d.scheme, style = MaterialTheme.typography.titleSmall)
            Text(d.tagUri)
            Text(d.identityUri)
            d.key?.let { Text("${d.keyLabel}: $it") }
            d.companyPrefix?.let { Text("${label("decoder_company")}: $it") }
            // An empty reference is still shown, as a dash, while a null reference hides the row.
            d.reference?.let { Text("${label(d.referenceLabel)}: ${it.ifEmpty { "—" }}") }
            d.serial?.let { Text("${label("serial")}: $it") }
            d.checkDigit?.let { Text("${label("decoder_check")}: $it") }
            // Filter and partition share one row, shown only when filter is set; partition is
            // printed as it is.
            if (d.filter != null)
                Text("${label("filterPartition")}: ${d.filter} / ${d.partition}")
            // Each remaining name/value pair gets its own row, with the name translated through
            // label().
            d.otherFields.forEach { (name, value) -> Text("${label(name)}: $value") }
            // The padding count appears only when positive; zero hides the row.
            if (d.paddingBits > 0) Text("${label("decoder_padding")}: ${d.paddingBits}")
            Text(d.hex, fontFamily = FontFamily.Monospace)
            Text(d.binary, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Compares the scan snapshot with expected EPCs, typed or imported as text, and an expected count,
 * recomputing whenever either input or the snapshot changes.
 */
@Composable
fun AccuracyPanel(scan: Snapshot) {
    // The first configured locale formats the percentage, so the decimal separator follows the
    // device, e.g. 97.26 shows as 97.3 or 97,3.
    val locale = LocalConfiguration.current.locales[0]
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val raw = remember { mutableStateOf("") }
    val expectedText = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<AccuracyResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Opens a plain-text or CSV document. A cancelled picker yields null and changes nothing;
    // otherwise the file is read in a coroutine into raw, with failures reported through error.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch { importFile(context, uri, raw, error) }
    }
    Panel(label("accuracy")) {
        TextButton(onClick = { picker.launch(arrayOf("text/plain", "text/csv")) }) { Text(label("import_expected")) }
        Text(label("accuracy_hint"))
        // The expected list is capped at 2,000,001 characters on each change.
        OutlinedTextField(
            value = raw.value,
            onValueChange = { raw.value = it.take(2_000_001) },
            label = { Text(label("expected_epcs")) },
            maxLines = 5,
            modifier = Modifier.fillMaxWidth()
        )
        // The count field keeps at most 5 characters, so at most 99999 when numeric.
        OutlinedTextField(
            value = expectedText.value,
            onValueChange = { expectedText.value = it.take(5) },
            label = { Text(label("expected_count")) },
            modifier = Modifier.fillMaxWidth()
        )
        // Keyed on both texts and the snapshot: each edit or new snapshot restarts the check and
        // cancels the previous run.
        LaunchedEffect(raw.value, expectedText.value, scan) {
            accuracyCheck(scan, result, error, raw, expectedText)
        }
        (if (scan.droppedObservations > 0L) "accuracy_incomplete" else error.value)?.let { Text(label(it)) }
        result.value?.takeIf { scan.droppedObservations == 0L }?.let {
            Text("${it.matched} / ${it.expected} · ${"%.1f".format(locale, it.percent)} %")
            // When identities are not verified, only the match ratio and a warning are shown;
            // timings and the lists of differences are left out.
            if (!it.identityVerified) {
                Text(label("count_only_warning"))
            } else {
                // Each missing timing shows a dash instead of a millisecond value.
                Text("90%: ${it.time90Ms?.let { "$it ms" } ?: "—"} · 95%: ${it.time95Ms?.let { "$it ms" } ?: "—"}")
                Text("${label("missing")}: ${it.missing.size} · ${label("unexpected")}: ${it.unexpected.size}")
                SelectionContainer {
                    // At most 100 missing entries (prefixed −) and 100 unexpected entries
                    // (prefixed +) are listed, so up to 200 lines; the full totals are in the row
                    // above.
                    Text((it.missing.take(100).map { "− $it" } + it.unexpected.take(100).map { "+ $it" }).joinToString("\n"))
                }
                Text(label("accuracy_list_limit"))
            }
        }
    }
}

/**
 * Full-screen dialog with live scan figures and a start/stop button; usePlatformDefaultWidth =
 * false lets the surface fill the screen instead of the platform dialog width.
 */
@Composable
fun DemoDialog(s: UiState, model: InspectorModel, close: () -> Unit) {
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                Text("TAGQIRO", style = MaterialTheme.typography.displayMedium)
                Text("Read beyond the tag.")
                Text(label("simulation"), color = MaterialTheme.colorScheme.error)
                Metric(label("unique"), s.scan.tags.size.toString())
                // The rate is truncated, not rounded, e.g. 12.9 shows as 12/s.
                Metric(label("rate"), "${s.scan.rate.toInt()}/s")
                Sparkline(s.scan.history)
                Text(label(s.scan.status))
                // One button toggles: it stops while scanning and starts otherwise, and is
                // disabled without a connection or during a sweep.
                Button(onClick = { if (s.scanning) model.stop() else model.start() }, enabled = s.connected && !s.sweeping) {
                    Text(label(if (s.scanning) "stop" else "start"))
                }
                TextButton(onClick = close) { Text(label("close_demo")) }
            }
        }
    }
}

/**
 * Edits, saves, deletes, imports and exports projects, and lists saved projects for selection.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProjectPanel(s: UiState, model: InspectorModel) {
    val nativeFiles = LocalNativeFiles.current
    val files = nativeFiles.state.collectAsState()
    // Project edits are locked while the reader or a file operation is busy
    val editable = !s.scanning && !s.sweeping && !s.diagnosticAcquiring && !s.finding &&
        !s.finderStopping && !files.value.busy
    // Deletion goes through a confirmation dialog; only its confirm button calls deleteProject,
    // and both choices close the dialog first.
    val confirmDelete = remember { mutableStateOf(false) }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                        model.deleteProject()
                    },
                    modifier = Modifier.testTag("confirm_delete_project")
                ) { Text(label("delete_project")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text(label("cancel")) }
            },
            title = { Text(label("delete_project")) },
            text = { Text(label("delete_project_hint")) }
        )
    }
    Panel(label("projects_label")) {
        OutlinedTextField(
            value = s.project,
            onValueChange = { model.project(it) },
            modifier = Modifier.fillMaxWidth().testTag("project_name"),
            enabled = editable,
            label = { Text(label("project")) }
        )
        OutlinedTextField(
            value = s.projectNotes,
            onValueChange = { model.projectNotes(it) },
            modifier = Modifier.fillMaxWidth().testTag("project_notes"),
            enabled = editable,
            label = { Text(label("project_notes")) },
            maxLines = 4
        )
        FlowRow {
            // Selecting null starts a new project.
            TextButton(onClick = { model.selectProject(null) }, enabled = editable) { Text(label("new_project")) }
            // Save needs a non-blank name; delete, below, needs a non-blank projectId.
            TextButton(onClick = model::saveProject, enabled = editable && s.project.isNotBlank()) {
                Text(label("save_project"))
            }
            TextButton(onClick = { confirmDelete.value = true }, enabled = editable && s.projectId.isNotBlank()) {
                Text(label("delete_project"))
            }
            // Import is handed to the shared native-file handler as a PROJECT document; while that
            // handler reports busy, this panel stays locked.
            TextButton(onClick = { nativeFiles.beginImport(ImportDocumentKind.PROJECT) }, enabled = editable) {
                Text(label("project_import"))
            }
        }
        // Looks up the selected project among the saved ones; with no match, neither an export nor
        // a hint is shown.
        s.projects.firstOrNull { it.id == s.projectId }?.let { current ->
            // Export only what has been saved, not unsaved edits
            if (s.project == current.name && s.projectNotes == current.notes) {
                // The encoding is cached per project value, and a thrown error becomes null, which
                // shows the invalid-project notice instead of a save action.
                val json = remember(current) { runCatching { ProjectTransferJson.encode(current) }.getOrNull() }
                if (json != null) {
                    SaveTextAction(json, "TAGQIRO-project-metadata.json", label("project_export"))
                } else {
                    Text(label("project_invalid"))
                }
            } else {
                Text(label("project_export_save_first"))
            }
        }
        // Every saved project gets a button that selects it, disabled under the same lock.
        for (project in s.projects) {
            TextButton(onClick = { model.selectProject(project) }, enabled = editable) { Text(project.name) }
        }
    }
}

/**
 * Creates, applies, deletes and exports named presets; saving and applying need a connected
 * reader, and every action shares the project panel's lock.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PresetPanel(s: UiState, model: InspectorModel) {
    val files = LocalNativeFiles.current.state.collectAsState()
    val name = remember { mutableStateOf("") }
    // Holds the name of the preset awaiting delete confirmation; null means no dialog is open.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    val editable = !s.scanning && !s.sweeping && !s.diagnosticAcquiring && !s.finding &&
        !s.finderStopping && !files.value.busy
    pendingDelete.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete.value = null
                        model.deletePreset(pending)
                    },
                    modifier = Modifier.testTag("confirm_delete_preset")
                ) { Text(label("delete_preset")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) { Text(label("cancel")) }
            },
            title = { Text(label("delete_preset")) },
            text = { Text(pending + "\n" + label("delete_preset_hint")) }
        )
    }
    Panel(label("presets")) {
        Text(label("preset_scope"))
        PresetImportAction(s, model)
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(80) },
            modifier = Modifier.fillMaxWidth().testTag("preset_name"),
            enabled = editable,
            label = { Text(label("preset_name")) },
            singleLine = true
        )
        // Names are compared exactly, so "A" and "A " count as different; a match shows a warning
        // and disables saving.
        if (s.presets.any { it.name == name.value }) {
            Text(label("preset_exists"), color = MaterialTheme.colorScheme.error)
        }
        // Saving requires a connection, the unlocked state, a non-blank name and no existing
        // preset with that name.
        Button(
            onClick = { model.savePreset(name.value) },
            enabled = s.connected && editable && name.value.isNotBlank() && s.presets.none { it.name == name.value }
        ) { Text(label("save_preset")) }
        for (preset in s.presets) {
            // Each preset is marked as either simulated or from an external source.
            Text("${preset.name} · ${label(if (preset.simulated) "simulation" else "preset_external_source")}")
            FlowRow {
                TextButton(onClick = { model.applyPreset(preset) }, enabled = s.connected && editable) {
                    Text(label("preset_apply"))
                }
                TextButton(
                    onClick = { pendingDelete.value = preset.name },
                    modifier = Modifier.testTag("delete_preset_${preset.name}"),
                    enabled = editable
                ) { Text(label("delete_preset")) }
            }
            // Cached per preset; an encoding failure shows the legacy-review notice instead of a
            // save action.
            val json = remember(preset) { runCatching { PresetTransferJson.encode(preset) }.getOrNull() }
            if (json != null) {
                // Simulated presets get SIMULATION- in the file name, giving
                // TAGQIRO-SIMULATION-preset.json, otherwise TAGQIRO-preset.json.
                SaveTextAction(
                    json,
                    "TAGQIRO-${if (preset.simulated) "SIMULATION-" else ""}preset.json",
                    label("preset_export")
                )
            } else {
                Text(label("preset_legacyReview"))
            }
        }
    }
}

/**
 * Previews a batch of encoded EPCs from a GTIN, filter, starting serial and count, and exports the
 * batch as JSON marked simulated, not observed and not written.
 */
@Composable
fun EncoderPanel() {
    val gtin = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("") }
    // Defaults give a starting serial of 0 and a count of 1.
    val serialStart = remember { mutableStateOf("0") }
    val count = remember { mutableStateOf("1") }
    val preview = remember { mutableStateOf(emptyList<String>()) }
    val invalid = remember { mutableStateOf(false) }
    Panel(label("encoder")) {
        Text(label("encoder_hint"))
        Text(label("simulation"), style = MaterialTheme.typography.labelSmall)
        // Fields are capped at 14 (GTIN), 2 (filter), 13 (serial) and 4 (count) characters, and
        // any edit clears the preview, so an export never holds EPCs built from older inputs.
        OutlinedTextField(
            value = gtin.value,
            onValueChange = {
                gtin.value = it.take(14)
                preview.value = emptyList()
            },
            label = { Text("GTIN-14") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = filter.value,
            onValueChange = {
                filter.value = it.take(2)
                preview.value = emptyList()
            },
            label = { Text(label("prefix_digits")) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = serialStart.value,
            onValueChange = {
                serialStart.value = it.take(13)
                preview.value = emptyList()
            },
            label = { Text(label("serial")) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = count.value,
            onValueChange = {
                count.value = it.take(4)
                preview.value = emptyList()
            },
            label = { Text(label("batch_count")) },
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = {
            try {
                // A non-numeric filter or count becomes 0 before encoding, e.g. an empty count
                // passes 0; the serial goes through as text. Validation is left to previewBatch,
                // whose IllegalArgumentException marks the input invalid.
                preview.value = SgtinEncoder.previewBatch(
                    gtin.value,
                    filter.value.toIntOrNull() ?: 0,
                    serialStart.value,
                    count.value.toIntOrNull() ?: 0
                )
                invalid.value = false
            } catch (e: IllegalArgumentException) {
                invalid.value = true
                preview.value = emptyList()
            }
        }) { Text(label("preview_encoding")) }
        if (invalid.value) Text(label("encoder_invalid"))
        if (preview.value.isNotEmpty()) {
            SelectionContainer {
                // Only the first 10 EPCs are listed, while the count below and the export cover
                // the whole batch.
                Text(preview.value.take(10).joinToString("\n"))
            }
            Text("${label("preview_count")}: ${preview.value.size}")
            // The export states simulated true, observed false and written false, carries every
            // previewed EPC, and is indented by 2 spaces.
            val json = JSONObject().put("product", "TAGQIRO").put("kind", "encoding_preview")
                .put("simulated", true).put("observed", false).put("written", false)
                .put("epcs", JSONArray(preview.value)).toString(2)
            SaveTextAction(json, "TAGQIRO-SIMULATION-encoding-preview.json", label("export_preview"))
        }
    }
}
