/*
 * Builds the app's whole Compose interface from one InspectorModel. Inspector collects the model's
 * UiState, picks a screen builder by a saveable screen key and passes it that state together with
 * the model. The home, inventory and analyze builders are LazyListScope extensions that add items
 * to a single LazyColumn; the find screen is added as one item. Each builder reads state flags to
 * enable its controls and calls model methods such as start, stop, configure, write or sweep when
 * the user acts. Editing state lives in remembered or saveable holders, and several are keyed on
 * model values so they are reseeded whenever those values change.
 */
package eu.milerio.inspector

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** The five destinations of the navigation bar, with their icons. */
private val destinations = listOf(
    "home" to R.drawable.nav_home,
    "inventory" to R.drawable.nav_inventory,
    "find" to R.drawable.nav_find,
    "analyze" to R.drawable.nav_tools,
    "settings" to R.drawable.nav_settings,
)

/**
 * The app shell: theme, native document host, simulation banner, navigation and error dialog.
 */
@Composable
fun Inspector(model: InspectorModel) {
    val context = LocalContext.current
    // Opens the private preferences file named settings, and opens it again only if the context
    // changes.
    val preferences = remember(context) { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // Read once per composition lifetime, with system as the default; a stored null also falls
    // back to system.
    val appearance = remember { mutableStateOf(preferences.getString("appearance", "system") ?: "system") }
    // Only dark and light force a theme. system, or any other stored string, follows the device
    // setting.
    val dark = when (appearance.value) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // This instance is shared with the screens through LocalNativeFiles and also given to
    // NativeFilesHost.
    val files: NativeFilesModel = viewModel()
    // Collects model.state only while the lifecycle is at least started, so the UI recomposes on
    // every new UiState.
    val s by model.state.collectAsStateWithLifecycle()
    // The screen, finder target and tool survive recreation because they are saveable; they start
    // on home, empty and tool_history.
    val screen = rememberSaveable { mutableStateOf("home") }
    val finderTarget = rememberSaveable { mutableStateOf("") }
    val tool = rememberSaveable { mutableStateOf("tool_history") }
    // Holds the id of the scan waiting for delete confirmation; null means no dialog. It is not
    // saveable, so recreation drops a pending confirmation.
    val deletingScan = remember { mutableStateOf<String?>(null) }
    // The colour scheme is chosen by the dark flag, so changing the appearance setting recolours
    // the whole tree.
    MaterialTheme(colorScheme = TagqiroBrand.colors(dark)) {
        CompositionLocalProvider(LocalNativeFiles provides files) {
            // NativeFilesHost is composed inside the provider but outside the Scaffold, alongside
            // the visible screens.
            NativeFilesHost(files, model)
            Scaffold(bottomBar = {
                NavigationBar {
                    // Each destination is selected when its key equals the screen value. Its key
                    // also serves as the label key and as the nav_ test tag.
                    destinations.forEach { (key, icon) ->
                        NavigationBarItem(
                            selected = screen.value == key,
                            onClick = { screen.value = key },
                            icon = { Icon(painterResource(icon), contentDescription = null) },
                            label = { Text(label(key)) },
                            modifier = Modifier.testTag("nav_$key"),
                        )
                    }
                }
            }) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    // The banner stays above every screen;
                    // ComposableSingletonsMainActivity.simulationBanner lays out the same row.
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp).testTag("simulation_banner"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label("simulation_main"), Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.width(8.dp))
                        // Only the beta package shows the beta_badge label; any other package
                        // shows the fixed text.
                        val variant = if (context.packageName == "eu.milerio.inspector.beta") label("beta_badge") else "NORTHWIND.EXAMPLE"
                        Text(variant, style = MaterialTheme.typography.labelSmall)
                    }
                    // The test tag carries the current screen key, for example screen_find.
                    LazyColumn(
                        Modifier.fillMaxSize().testTag("screen_${screen.value}"),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Any screen value other than the four named ones, settings included,
                        // falls to settingsScreen.
                        when (screen.value) {
                            "home" -> homeScreen(s, model)
                            "inventory" -> inventoryScreen(s, model) { epc ->
                                finderTarget.value = epc
                                // The target is set before switching, so FindScreen opens with the
                                // tag chosen in the inventory.
                                screen.value = "find"
                            }
                            "find" -> item { FindScreen(s, model, finderTarget) }
                            "analyze" -> analyzeScreen(s, model, tool, deletingScan)
                            else -> settingsScreen(s, model, appearance.value) {
                                // Updates the in-memory state first so the theme changes at once,
                                // then persists the value asynchronously with apply.
                                appearance.value = it
                                preferences.edit().putString("appearance", it).apply()
                            }
                        }
                    }
                }
            }
            // A non-null error key opens a dialog with that key's label; both dismissing and OK
            // run an InspectorClearErrorAction for the model.
            s.error?.let { key ->
                AlertDialog(
                    onDismissRequest = InspectorClearErrorAction(model),
                    title = { Text(label("notice")) },
                    text = { Text(label(key)) },
                    confirmButton = { TextButton(onClick = InspectorClearErrorAction(model)) { Text("OK") } },
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.homeScreen(s: UiState, model: InspectorModel) {
    // Header item with the logo scaled to fit a full-width box 112 dp high, followed by the
    // tagline.
    item {
        Image(
            painterResource(R.drawable.tagqiro_logo_plate),
            contentDescription = "TAGQIRO BY NORTHWIND.EXAMPLE",
            modifier = Modifier.fillMaxWidth().height(112.dp),
            contentScale = ContentScale.Fit,
        )
        Text("Read beyond the tag.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    item {
        Panel(label("reader")) {
            Text(label("mock_reader_name"))
            // The reader_status tag lets the connected or disconnected text be found.
            Text(label(if (s.connected) "connected" else "disconnected"), Modifier.testTag("reader_status"))
            if (s.connected) {
                // Battery level and the low-battery warning are shown only while connected;
                // otherwise the discover button shows instead.
                Text("${label("native_battery")}: ${s.battery} %")
                if (s.lowBattery) Text(label("lowBattery"), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = HomeDisconnectAction(model)) { Text(label("disconnect")) }
            } else {
                Button(onClick = HomeConnectAction(model), modifier = Modifier.testTag("discover")) { Text(label("discover")) }
            }
        }
    }
    item {
        Panel(label("quickActions")) {
            // Quick scan is enabled only when connected and not already scanning.
            Button(onClick = { model.start() }, enabled = s.connected && !s.scanning) { Text(label("quickScan")) }
            // Summarises the first history entry: its unique EPC count, its reads and the label of
            // its status.
            s.history.firstOrNull()?.let {
                Text("${label("lastScan")}: ${it.tags.size} EPC · ${it.reads} ${label("reads")} · ${label(it.status)}")
            }
        }
    }
    item { ScenarioPanel(s, model) }
    // The configuration panel is added only while a reader is connected.
    if (s.connected) item { ConfigurationPanel(s, model) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ScenarioPanel(s: UiState, model: InspectorModel) {
    // The controls start hidden. Each draft value is keyed on its model value, so a model change
    // discards the unsent edit.
    val shown = rememberSaveable { mutableStateOf(false) }
    val population = rememberSaveable(s.population) { mutableStateOf(s.population) }
    val low = rememberSaveable(s.lowBattery) { mutableStateOf(s.lowBattery) }
    val fail = rememberSaveable(s.failWrites) { mutableStateOf(s.failWrites) }
    Panel(label("scenario")) {
        TextButton(onClick = { shown.value = !shown.value }, modifier = Modifier.testTag("demo_controls")) {
            Text(label(if (shown.value) "hide_demo_controls" else "show_demo_controls"))
        }
        if (shown.value) {
            Text(label("demo_controls_hint"), style = MaterialTheme.typography.bodySmall)
            Text("${label("population")}: ${population.value}")
            FlowRow {
                // Choosing a size changes only the draft; the ● prefix marks the chosen one.
                listOf(1, 10, 100, 1000, 10000).forEach { size ->
                    TextButton(onClick = { population.value = size }, modifier = Modifier.testTag("population_$size")) {
                        Text((if (population.value == size) "● " else "") + size)
                    }
                }
            }
            SettingToggle(label("lowBattery"), low.value, { low.value = it })
            SettingToggle(label("failWrites"), fail.value, { fail.value = it })
            // Sends population, low battery and fail writes together in one scenario call.
            Button(onClick = { model.scenario(population.value, low.value, fail.value) }, modifier = Modifier.testTag("apply_scenario")) {
                Text(label("applyScenario"))
            }
            FlowRow {
                // Press and release call trigger with true or false and are enabled only while
                // connected.
                TextButton(onClick = { model.trigger(true) }, enabled = s.connected, modifier = Modifier.testTag("trigger_press")) {
                    Text(label("trigger_pressed"))
                }
                TextButton(onClick = { model.trigger(false) }, enabled = s.connected, modifier = Modifier.testTag("trigger_release")) {
                    Text(label("trigger_released"))
                }
            }
        }
    }
}

@Composable
private fun ConfigurationPanel(s: UiState, model: InspectorModel) {
    val caps = s.capabilities
    // Keyed on s.config, so the drafts are reset to the reader's values each time the
    // configuration in the state changes.
    val power = remember(s.config) { mutableStateOf(s.config.powerId) }
    val mode = remember(s.config) { mutableStateOf(s.config.modeId) }
    val session = remember(s.config) { mutableStateOf(s.config.session) }
    Panel(label("configuration")) {
        Text(label("configuration_hint"), style = MaterialTheme.typography.bodySmall)
        // Each power option shows its dBm value, each mode its name, and each session its own
        // value.
        Choice(label("power"), caps.powers.map { it.id to "${it.dbm} dBm" }, power)
        Choice(label("linkProfile"), caps.modes.map { it.id to it.name }, mode)
        Choice(label("report_session"), caps.sessions.map { it to it }, session)
        // Sends a Configuration built from the three drafts; disabled while a scan or sweep is
        // running.
        Button(
            onClick = { model.configure(Configuration(power.value, mode.value, session.value)) },
            enabled = !s.scanning && !s.sweeping,
            modifier = Modifier.testTag("apply_configuration"),
        ) { Text(label("apply")) }
    }
}

/** A labelled drop-down of (value, text) options. */
@Composable
private fun <T> Choice(title: String, options: List<Pair<T, String>>, selected: MutableState<T>) {
    // Local to each Choice, so only one drop-down opens per click.
    val open = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        TextButton(onClick = { open.value = true }) {
            // Shows the text of the option whose value equals the selection; with no match it
            // falls back to the value's toString.
            Text(options.firstOrNull { it.first == selected.value }?.second ?: selected.value.toString())
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    selected.value = value
                    open.value = false
                })
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.inventoryScreen(s: UiState, model: InspectorModel, find: (String) -> Unit) {
    item {
        Panel(label("inventory")) {
            FlowRow {
                // One button starts or stops depending on scanning, and it is disabled during a
                // sweep.
                Button(
                    onClick = { if (s.scanning) model.stop() else model.start() },
                    enabled = s.connected && !s.sweeping,
                    modifier = Modifier.testTag("scan_toggle"),
                ) { Text(label(if (s.scanning) "stop" else "start")) }
                if (s.scanning) {
                    // Shown only while scanning; the label follows the paused flag.
                    TextButton(onClick = model::freeze) { Text(label(if (s.paused) "resumeDisplay" else "pauseDisplay")) }
                }
            }
            if (s.paused) Text(label("displayPaused"))
            Text(label(s.scan.status), Modifier.testTag("scan_status"))
            // Whole seconds from start to end, or to now while running. For example, a start at
            // 10000 ms and now at 15500 ms gives 5. Negative spans clamp to 0.
            val seconds = ((s.scan.endedAt ?: System.currentTimeMillis()) - s.scan.startedAt).coerceAtLeast(0) / 1000
            MetricPair(label("unique"), s.scan.tags.size.toString(), label("reads"), s.scan.reads.toString())
            // With no start time (startedAt 0 or less) the duration shows a dash instead of
            // seconds.
            MetricPair(label("rate"), "${s.scan.rate.toInt()}/s", label("duration"), if (s.scan.startedAt > 0) "$seconds s" else "—")
            Text(label("rateChart"), style = MaterialTheme.typography.labelMedium)
            Sparkline(s.scan.history)
            ExportActions(s.scan)
        }
    }
    item { TagList(s, model, find) }
}

@Composable
private fun TagList(s: UiState, model: InspectorModel, find: (String) -> Unit) {
    // The search text and the toggles survive recreation; the selected EPC also picks the
    // inspector to show.
    val search = rememberSaveable { mutableStateOf("") }
    val strongOnly = rememberSaveable { mutableStateOf(false) }
    val sortCount = rememberSaveable { mutableStateOf(false) }
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            search.value, { search.value = it.take(124) },
            label = { Text(label("searchEPC")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("search"),
        )
        SettingToggle(label("strongOnly"), strongOnly.value, { strongOnly.value = it })
        SettingToggle(label("sortCount"), sortCount.value, { sortCount.value = it })
        // Strong means a latest reading of -60 dBm or more.
        val tags = s.scan.tags
            .filter { it.epc.contains(search.value.trim(), ignoreCase = true) && (!strongOnly.value || it.latestRssi >= -60.0) }
            .let { list -> if (sortCount.value) list.sortedByDescending { it.reads } else list }
        // The inspector for the selected EPC sits above the list and stays open until another tag
        // is chosen.
        selected.value?.let { TagInspector(s, model, it, find) }
        // startHint appears only when there are no tags at all and no scan is running; a filter
        // that hides every tag shows noTags.
        if (tags.isEmpty()) Text(label(if (s.scan.tags.isEmpty() && !s.scanning) "startHint" else "noTags"))
        // Long lists show their first 200 rows; the search narrows them down.
        tags.take(200).forEach { tag ->
            TextButton(onClick = { selected.value = tag.epc }, modifier = Modifier.fillMaxWidth().testTag("tag_${tag.epc}")) {
                // Each row shows the EPC above its reads and latest RSSI to one decimal place, for
                // example -55.3 dBm.
                Text(
                    "${tag.epc}\n${tag.reads} ${label("reads")} · ${"%.1f".format(tag.latestRssi)} dBm",
                    Modifier.fillMaxWidth(), fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagInspector(s: UiState, model: InspectorModel, epc: String, find: (String) -> Unit) {
    // Keyed on the EPC, so choosing another tag clears the replacement draft.
    val replacement = rememberSaveable(epc) { mutableStateOf("") }
    val confirm = remember { mutableStateOf(false) }
    // Memory reads and writes need a connected reader with no scan, sweep, finder or finder stop
    // in progress.
    val idle = s.connected && !s.scanning && !s.sweeping && !s.finding && !s.finderStopping
    Panel(label("inspector")) {
        Text(epc, fontFamily = FontFamily.Monospace)
        FlowRow {
            TextButton(onClick = { model.inspect(epc) }, enabled = idle, modifier = Modifier.testTag("read_memory")) {
                Text(label("readMemory"))
            }
            TextButton(onClick = { find(epc) }) { Text(label("find_this_tag")) }
        }
        // The memory block shows whenever s.memory is set, with its TID also passed to TidPanel as
        // simulated.
        s.memory?.let { memory ->
            Column(Modifier.testTag("memory")) {
                Text(label("memory"), style = MaterialTheme.typography.titleSmall)
                Text("EPC: ${memory.epc}", fontFamily = FontFamily.Monospace)
                Text("TID: ${memory.tid}", fontFamily = FontFamily.Monospace)
                Text("User: ${memory.user}", fontFamily = FontFamily.Monospace)
                Text("${label("mockChip")}: ${memory.chip}")
            }
            TidPanel(memory.tid, simulated = true)
        }
        // The replacement EPC is cut to 124 characters like the other EPC fields.
        OutlinedTextField(
            replacement.value, { replacement.value = it.take(124) },
            label = { Text(label("newEPC")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("new_epc"),
        )
        // Review stays disabled until the draft has a non-blank character and the reader is idle.
        TextButton(
            onClick = { confirm.value = true },
            enabled = idle && replacement.value.isNotBlank(),
            modifier = Modifier.testTag("review_write"),
        ) { Text(label("reviewWrite")) }
    }
    if (confirm.value) {
        // The dialog shows the trimmed value; confirming closes the dialog before calling write
        // with that same trimmed value.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text(label("confirmWrite")) },
            text = { Text("$epc →\n${replacement.value.trim()}\n\n${label("writeHint")}") },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    model.write(epc, replacement.value.trim())
                }, modifier = Modifier.testTag("confirm_write")) { Text(label("write")) }
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text(label("cancel")) } },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FindScreen(s: UiState, model: InspectorModel, target: MutableState<String>) {
    // Reading the lifecycle here ties the effect below to the current owner.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Leaving the screen, or the app going to the background, stops the finder.
    DisposableEffect(lifecycle) {
        // Stops the finder on ON_STOP, which covers the app going to the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) model.stopFinder() }
        lifecycle.addObserver(observer)
        // The effect's dispose result comes from FinderOnDispose, given the same lifecycle,
        // observer and model; the effect restarts if the lifecycle changes.
        FinderOnDispose(lifecycle, observer, model)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Panel(label("find")) {
            // The target cannot be edited while the finder runs, and it is cut to 124 characters.
            OutlinedTextField(
                target.value, { target.value = it.take(124) },
                label = { Text(label("targetEPC")) }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("finder_target"),
                enabled = !s.finding,
            )
            FlowRow {
                // Copies the first EPC of the current scan into the target.
                TextButton(
                    onClick = { s.scan.tags.firstOrNull()?.let { target.value = it.epc } },
                    enabled = s.scan.tags.isNotEmpty() && !s.finding,
                ) { Text(label("useFirstTag")) }
                // Starts with the raw target text; it needs a connection, a non-blank target and
                // no finder running or stopping.
                Button(
                    onClick = { model.startFinder(target.value) },
                    enabled = s.connected && !s.finding && !s.finderStopping && target.value.isNotBlank(),
                    modifier = Modifier.testTag("finder_start"),
                ) { Text(label("start")) }
                TextButton(onClick = model::stopFinder, enabled = s.finding, modifier = Modifier.testTag("finder_stop")) {
                    Text(label("stop"))
                }
                // Unlike start, locate passes the target trimmed and upper-cased.
                TextButton(
                    onClick = { model.locate(target.value.trim().uppercase()) },
                    enabled = s.connected && !s.finding && target.value.isNotBlank(),
                ) { Text(label("locate")) }
            }
            // Stopping outranks active, and active outranks idle.
            Text(label(if (s.finderStopping) "finder_stopping" else if (s.finding) "finder_active" else "finder_idle"),
                Modifier.testTag("finder_status"))
            // Shows the signal as a whole dBm value, or the noDistance label while the signal is
            // null.
            Text(
                s.signal?.let { "${label("relativeSignal")}: ${it.toInt()} dBm" } ?: label("noDistance"),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.testTag("finder_signal"),
            )
            // Feedback output gets the options remembered here for this screen.
            FinderFeedbackOutput(model, rememberFinderFeedbackOptions())
        }
    }
}

/** The analyze tools, one at a time. */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.analyzeScreen(
    s: UiState,
    model: InspectorModel,
    tool: MutableState<String>,
    deletingScan: MutableState<String?>,
) {
    // Tool picker; the ● prefix marks the active tool, and each button's test tag is its key.
    item {
        Text(label("tools_choose"), style = MaterialTheme.typography.titleMedium)
        FlowRow {
            listOf("tool_history", "tool_lab", "tool_accuracy", "tool_epc", "tool_encode", "tool_tid").forEach { key ->
                TextButton(onClick = { tool.value = key }, modifier = Modifier.testTag(key)) {
                    Text((if (tool.value == key) "● " else "") + label(key))
                }
            }
        }
    }
    // Any tool key not matched, tool_tid included, shows TidPanel.
    when (tool.value) {
        "tool_history" -> historyTool(s, model, deletingScan)
        "tool_lab" -> {
            item { LabTool(s, model) }
            // Adds one item per benchmark, with content types from BenchmarkItemContentType so
            // items of the same type can be reused.
            items(s.benchmarks.size, contentType = BenchmarkItemContentType(BenchmarkItemDefault, s.benchmarks)) {
                BenchmarkItemContent(s.benchmarks).invoke(this, it)
            }
            item { PresetPanel(s, model) }
            // Presets and projects follow the benchmark list as separate items.
            item { ProjectPanel(s, model) }
        }
        "tool_accuracy" -> item { AccuracyPanel(s.scan) }
        "tool_epc" -> item { DecoderPanel() }
        "tool_encode" -> item { EncoderPanel() }
        else -> item { TidPanel() }
    }
}

private fun LazyListScope.historyTool(s: UiState, model: InspectorModel, deletingScan: MutableState<String?>) {
    item { Text(label("history"), style = MaterialTheme.typography.titleLarge) }
    // The empty-state item is added only when the history is empty.
    if (s.history.isEmpty()) item { Text(label("noSessions")) }
    // Items are keyed by scan id, so deleting a scan keeps the state of the other rows.
    items(s.history.size, key = { s.history[it].id }, contentType = ScanItemContentType(ScanItemDefault, s.history)) {
        ScanItemContent(s.history, s, deletingScan).invoke(this, it)
    }
    // The confirmation dialog is added as an extra list item only while a scan id is pending.
    deletingScan.value?.let { id ->
        item {
            // Confirming clears the pending id before calling deleteScan with it; dismissing or
            // cancel only clears it.
            AlertDialog(
                onDismissRequest = { deletingScan.value = null },
                title = { Text(label("delete_scan")) },
                text = { Text(label("delete_scan_hint")) },
                confirmButton = {
                    TextButton(onClick = {
                        deletingScan.value = null
                        model.deleteScan(id)
                    }, modifier = Modifier.testTag("confirm_delete_scan")) { Text(label("delete_scan")) }
                },
                dismissButton = { TextButton(onClick = { deletingScan.value = null }) { Text(label("cancel")) } },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LabTool(s: UiState, model: InspectorModel) {
    // The method starts on power; the method, target and conditions drafts survive recreation.
    val kind = rememberSaveable { mutableStateOf("power") }
    val target = rememberSaveable { mutableStateOf("") }
    val conditions = rememberSaveable { mutableStateOf("") }
    Panel(label("benchmark")) {
        Text(label("benchmark_method"))
        FlowRow {
            // Each method value is paired with the label key shown on its button, and test tags
            // use the value, for example method_power.
            listOf("power" to "powerSweep", "mode" to "compare_modes", "session" to "compare_sessions").forEach { (value, key) ->
                TextButton(onClick = { kind.value = value }, modifier = Modifier.testTag("method_$value")) {
                    Text((if (kind.value == value) "● " else "") + label(key))
                }
            }
        }
        // The target is cut to 124 characters and the conditions to 1000.
        OutlinedTextField(target.value, { target.value = it.take(124) }, label = { Text(label("benchmark_target")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(conditions.value, { conditions.value = it.take(1000) }, label = { Text(label("conditions")) },
            modifier = Modifier.fillMaxWidth())
        Text(label("sweepHint"), style = MaterialTheme.typography.bodySmall)
        Text(label("sweepLimit"), style = MaterialTheme.typography.bodySmall)
        FlowRow {
            // Sends the method, conditions and target; it needs a connection and no running scan
            // or sweep.
            Button(
                onClick = { model.sweep(kind.value, conditions.value, target.value) },
                enabled = s.connected && !s.scanning && !s.sweeping,
                modifier = Modifier.testTag("run_sweep"),
            ) { Text(label("runSweep")) }
            // Cancelling a sweep calls the same model.stop used to stop a scan.
            TextButton(onClick = { model.stop() }, enabled = s.sweeping) { Text(label("cancel_benchmark")) }
        }
        // Shows the label for the current sweep status.
        Text(label(s.sweepStatus), Modifier.testTag("sweep_status"))
        Column(Modifier.testTag("sweep_points")) {
            // Each point shows its dBm value and its rate as a whole number of reads per second.
            s.benchmarkPoints.forEach { (dbm, rate) -> Text("$dbm dBm → ${rate.toInt()} ${label("reads")}/s") }
        }
    }
}
