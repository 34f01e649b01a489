/*
 * Turns reader events into state changes: one collector drives the inspector model and the other
 * fills the diagnostics panel's MutableStates. Tag batches are handed to the engine in a launched
 * coroutine, so emit returns without waiting for ingestion. Battery and trigger events update
 * state directly, and a disconnect clears the reader-related state.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReaderEventCollector(
    private val model: InspectorModel,
) : FlowCollector<ReaderEvent> {
    override suspend fun emit(value: ReaderEvent) {
        when (value) {
            is ReaderEvent.Tags -> model.launch { model.engine.ingest(value.batch) }
            is ReaderEvent.Battery -> model.mutable.update {
                // Clamps the reported percent to the 0 to 100 range, so 130 is stored as 100 and
                // -5 as 0.
                it.copy(battery = value.percent.coerceIn(0, 100))
            }
            ReaderEvent.Disconnected -> {
                model.cancelFinderIntent()
                model.mutable.update { it.copy(connected = false) }
                // The sweep is cancelled without being waited for, and the stop below runs in its
                // own coroutine.
                model.sweepJob?.cancel()
                model.launch {
                    try {
                        model.stopLocked(interrupted = true)
                    } finally {
                        // Always leave the UI in an idle, reader-less state
                        model.mutable.update {
                            it.copy(connected = false, scanning = false, sweeping = false)
                        }
                    }
                }
            }
            is ReaderEvent.Trigger -> {
                if (value.pressed) {
                    // A press starts scanning only when neither a scan nor a sweep is running, so
                    // repeated presses don't restart it. A release always calls stop.
                    if (!model.state.value.scanning && !model.state.value.sweeping) model.start()
                } else {
                    model.stop()
                }
            }
        }
    }
}

/**
 * Collects reader events for the diagnostics panel, which keeps its reader state in MutableStates.
 */
internal class DiagnosticsEventCollector(
    private val probe: MutableState<RawProbeController?>,
    private val device: MutableState<ReaderDevice?>,
    private val capabilities: MutableState<Capabilities?>,
    private val configuration: MutableState<Configuration?>,
    private val battery: MutableState<Int?>,
    private val trigger: MutableState<String?>,
    private val error: MutableState<String>
) : FlowCollector<ReaderEvent> {
    override suspend fun emit(value: ReaderEvent) {
        // When a probe is set, it sees every event before the panel's own states change.
        probe.value?.onReaderEvent(value)
        when (value) {
            // A disconnect clears every reader-derived state but leaves error as it was.
            ReaderEvent.Disconnected -> {
                device.value = null
                capabilities.value = null
                configuration.value = null
                battery.value = null
                trigger.value = null
            }
            is ReaderEvent.Battery -> battery.value = value.percent
            is ReaderEvent.Trigger -> trigger.value = if (value.pressed) "trigger_pressed" else "trigger_released"
            is ReaderEvent.Tags -> error.value = "reader_inventoryNotQualified"
        }
    }
}
