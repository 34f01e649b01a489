/*
 * Streams events from a newly created reader adapter into panel state, and on any non-cancellation
 * failure records the error and disconnects the panel.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun collectReaderEvents(
    created: ReaderAdapter,
    probe: MutableState<RawProbeController?>,
    device: MutableState<ReaderDevice?>,
    capabilities: MutableState<Capabilities?>,
    configuration: MutableState<Configuration?>,
    battery: MutableState<Int?>,
    trigger: MutableState<String?>,
    error: MutableState<String>,
    closing: MutableState<Boolean>,
    operation: MutableState<Job?>,
    collector: MutableState<Job?>,
    adapter: MutableState<ReaderAdapter?>,
    devices: MutableState<List<ReaderDevice>>,
    busy: MutableState<Boolean>,
    onError: (String) -> Unit
) {
    try {
        created.subscribeToEvents().collect(
            DiagnosticsEventCollector(probe, device, capabilities, configuration, battery, trigger, error)
        )
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so a cancelled collector ends normally instead of being treated
        // as a reader failure that disconnects the panel.
        throw cause
    } catch (failure: Exception) {
        // The sanitized message is stored before disconnectPanel runs, which also receives this
        // error state.
        error.value = failure.sanitized()
        disconnectPanel(closing, operation, collector, probe, adapter, device, devices
        , capabilities, configuration, battery, trigger, busy, onError, error)
    }
}
