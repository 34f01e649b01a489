/*
 * Runs a reader diagnostics screen entirely from composable state. ReaderDiagnosticsPanel keeps
 * the adapter, device, capability and job state in remembered MutableStates and passes them to
 * top-level helpers. operate runs one reader call at a time, connecting also starts an event
 * collector job, and disconnectPanel clears every state at once, then disconnects in the
 * background. Both a lifecycle stop and the disconnect button go through disconnectPanel. Once
 * connected, RawProbeSection shows the probe controller's state and its start, stop, freeze and
 * export actions.
 */
package eu.milerio.inspector

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val nativeDiscoverButtonText: @Composable RowScope.() -> Unit =
    { Text(label("native_discover")) }

private val disconnectButtonText: @Composable RowScope.() -> Unit =
    { Text(label("disconnect")) }

private val stopButtonText: @Composable RowScope.() -> Unit = { Text(label("stop")) }

/**
 * A failure's message when it is a known string key, as InspectorModel.diagnosticError accepts;
 * any other failure reads reader_unavailable.
 */
internal fun Throwable.sanitized(): String =
    message?.takeIf { stringIds.containsKey(it) } ?: "reader_unavailable"

/**
 * Drops the panel's reader at once (jobs cancelled, state cleared) and disconnects the old reader
 * and probe in the background; closing stays true until that ends.
 */
internal fun disconnectPanel(
    closing: MutableState<Boolean>,
    operation: MutableState<Job?>,
    collector: MutableState<Job?>,
    probe: MutableState<RawProbeController?>,
    adapter: MutableState<ReaderAdapter?>,
    device: MutableState<ReaderDevice?>,
    devices: MutableState<List<ReaderDevice>>,
    capabilities: MutableState<Capabilities?>,
    configuration: MutableState<Configuration?>,
    battery: MutableState<Int?>,
    trigger: MutableState<String?>,
    busy: MutableState<Boolean>,
    onError: (String) -> Unit,
    error: MutableState<String>,
) {
    // Captured before the states are cleared, because the background disconnect still needs the
    // old probe and adapter.
    val oldProbe = probe.value
    val old = adapter.value
    // Set first, so operate drops new calls and discovery stays disabled during teardown.
    closing.value = true
    // The cancelled operation's finally in operate also resets busy; clearing busy below makes the
    // panel usable at once.
    operation.value?.cancel()
    collector.value?.cancel()
    operation.value = null
    collector.value = null
    probe.value = null
    adapter.value = null
    device.value = null
    devices.value = emptyList()
    capabilities.value = null
    configuration.value = null
    battery.value = null
    trigger.value = null
    busy.value = false
    // A new scope not tied to the composition, so the disconnect keeps running even after the
    // panel's own scope is cancelled.
    CoroutineScope(Dispatchers.IO).launch { disconnectReader(oldProbe, old, onError, error, closing) }
}

/**
 * Reader diagnostics: discovers a reader over the chosen transport, connects it, follows its
 * events and runs a raw inventory probe. Leaving the screen disconnects it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReaderDiagnosticsPanel(model: InspectorModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so all of this state is lost whenever the panel leaves composition.
    val transport = remember { mutableStateOf(DiagnosticTransport.BLUETOOTH) }
    val adapter = remember { mutableStateOf<ReaderAdapter?>(null) }
    val devices = remember { mutableStateOf(emptyList<ReaderDevice>()) }
    val device = remember { mutableStateOf<ReaderDevice?>(null) }
    val capabilities = remember { mutableStateOf<Capabilities?>(null) }
    val configuration = remember { mutableStateOf<Configuration?>(null) }
    val battery = remember { mutableStateOf<Int?>(null) }
    val trigger = remember { mutableStateOf<String?>(null) }
    val probe = remember { mutableStateOf<RawProbeController?>(null) }
    val operation = remember { mutableStateOf<Job?>(null) }
    val collector = remember { mutableStateOf<Job?>(null) }
    val busy = remember { mutableStateOf(false) }
    val closing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Raw probe region confirmation, held here and passed into RawProbeSection.
    val confirmed = remember { mutableStateOf(false) }
    val onError: (String) -> Unit = model::diagnosticError
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Disconnects when the app stops while an adapter exists; PanelDisposable, the effect's
    // dispose result, gets this observer and the same states.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && adapter.value != null) {
                disconnectPanel(closing, operation, collector, probe, adapter, device, devices,
                    capabilities, configuration, battery, trigger, busy, onError, error)
            }
        }
        lifecycle.addObserver(observer)
        PanelDisposable(lifecycle, observer, closing, operation, collector, probe, adapter, device, devices,
            capabilities, configuration, battery, trigger, busy, onError, error)
    }
    // Runs one reader call at a time; a failure shows its key here and in the app's error dialog.
    fun operate(block: suspend () -> Unit) {
        // A call made while another runs or during teardown is dropped, not queued.
        if (busy.value || closing.value) return
        busy.value = true
        error.value = ""
        // Stored so disconnectPanel can cancel it.
        operation.value = scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error.value = failure.sanitized()
                onError(error.value)
            } finally {
                busy.value = false
            }
        }
    }
    Panel(label("native_diagnostics")) {
        Text(label("native_diagnostics_hint"))
        ComposableSingletonsSettingsUi.readerDemoBuildText(this)
        Text(label("native_privacy_hint"), style = MaterialTheme.typography.bodySmall)
        val current = device.value
        if (current == null) {
            FlowRow {
                // Transport can change only before an adapter exists, because the adapter is built
                // from the chosen transport and then reused.
                DiagnosticTransport.entries.forEach { entry ->
                    TextButton(onClick = { transport.value = entry }, enabled = adapter.value == null) {
                        Text((if (transport.value == entry) "● " else "") + entry.name)
                    }
                }
            }
            TextButton(
                onClick = {
                    operate {
                        // The first discovery creates the adapter; later ones reuse it until
                        // disconnectPanel clears it.
                        val created = adapter.value ?: currentReaderAdapter(context, transport).also { adapter.value = it }
                        devices.value = created.discoverReaders()
                    }
                },
                enabled = !busy.value && !closing.value,
                modifier = Modifier.testTag("native_discover"),
                content = nativeDiscoverButtonText,
            )
            // Each found reader gets a connect button, which does nothing when no adapter exists.
            devices.value.forEach { found ->
                TextButton(onClick = {
                    val created = adapter.value ?: return@TextButton
                    operate {
                        connectReader(created, found, model::diagnosticActive, model::diagnosticCapture, onError,
                            battery, capabilities, configuration, device, probe)
                        // Launched in the panel scope, not inside the operate job, so event
                        // collection continues after the connect call ends and busy clears.
                        collector.value = scope.launch {
                            collectReaderEvents(created, probe, device, capabilities, configuration, battery, trigger,
                                error, closing, operation, collector, adapter, devices, busy, onError)
                        }
                    }
                }, enabled = !busy.value) { Text("${found.model} · ${found.id}") }
            }
        } else {
            Text("${current.model} · ${label("native_serial")}: ${current.serial} · ${current.firmware}")
            capabilities.value?.let { caps ->
                Text("${label("native_region")}: ${caps.region}")
                // Power table count and range from its first to its last entry; 20 entries from 10
                // to 30 dBm read "20 · 10–30 dBm".
                Text("${label("native_tables")}: ${caps.powers.size} · ${caps.powers.first().dbm}–${caps.powers.last().dbm} dBm")
            }
            // Shows a percentage such as "85 %", or the unavailable label when battery is null.
            Text("${label("native_battery")}: ${battery.value?.let { "$it %" } ?: label("reader_batteryUnavailable")}")
            trigger.value?.let { Text(label(it)) }
            probe.value?.let { controller -> RawProbeSection(controller, current, capabilities.value, configuration.value, confirmed) }
            TextButton(
                onClick = {
                    disconnectPanel(closing, operation, collector, probe, adapter, device, devices,
                        capabilities, configuration, battery, trigger, busy, onError, error)
                },
                modifier = Modifier.testTag("native_disconnect"),
                content = disconnectButtonText,
            )
        }
        if (busy.value) Text(label("native_busy"))
        if (error.value.isNotEmpty()) Text(label(error.value), color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Renders one probe controller's collected state; every action goes to the controller, with
 * device, capabilities and configuration supplied by the connected panel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RawProbeSection(
    controller: RawProbeController,
    device: ReaderDevice,
    capabilities: Capabilities?,
    configuration: Configuration?,
    confirmed: MutableState<Boolean>,
) {
    val probe = controller.state.collectAsState().value
    Text(label("raw_probe_title"), style = MaterialTheme.typography.titleSmall)
    Text(label(if (device.simulated) "simulation" else "raw_probe_real_source"))
    Text(label("raw_probe_warning"), style = MaterialTheme.typography.bodySmall)
    // The confirmation toggle and the start button are locked once the controller reports the
    // probe as used.
    SettingToggle(label("raw_region_confirm"), confirmed.value, { confirmed.value = it }, enabled = !probe.used)
    FlowRow {
        TextButton(
            onClick = {
                if (capabilities != null && configuration != null) {
                    controller.start(RawProbeReview(device.id, capabilities.region, configuration, confirmed.value))
                }
            },
            enabled = !probe.used,
            modifier = Modifier.testTag("raw_start"),
        ) { Text(label(if (device.simulated) "raw_start_simulation" else "raw_start_rf")) }
        TextButton(
            onClick = controller::stop,
            enabled = probe.phase in setOf("starting", "collecting_raw"),
            modifier = Modifier.testTag("raw_stop"),
            content = stopButtonText,
        )
        // Available only once a capture exists.
        TextButton(onClick = { controller.freeze(!probe.frozen) }, enabled = probe.capture != null) {
            Text(label(if (probe.frozen) "resumeDisplay" else "pauseDisplay"))
        }
    }
    Text(label(probe.phase))
    probe.errorKey?.let { Text(label(it), color = MaterialTheme.colorScheme.error) }
    probe.capture?.let { capture ->
        Text("${label("raw_count")}: ${capture.reports.size} · ${label("raw_truncated")}: ${capture.discardedReports}")
        if (capture.incomplete) Text(label("raw_incomplete"))
        // The newest reports, at most 20, each with the phase it was drained in.
        capture.reports.takeLast(20).forEach {
            Text("${it.epc} · ${label("raw_rssi")} ${it.peakRssiRaw} · ${label("raw_phase_${it.phase}")}",
                style = MaterialTheme.typography.bodySmall)
        }
        Text(label("raw_capture_retention"), style = MaterialTheme.typography.bodySmall)
        // Export is offered only after the capture has an end time, so a capture still in progress
        // is never saved.
        if (capture.endedAt != null) {
            SaveTextAction(rawProbeExport(capture), "TAGQIRO-SIMULATION-raw-probe-${capture.id}.json", label("raw_export"))
        }
    }
}
