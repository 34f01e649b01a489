/*
 * Connects the adapter to the chosen device and reads its info, capabilities and configuration,
 * then starts the trigger listener. Only after a cancellation check are the results written to the
 * Compose states, and a probe controller is built only when the adapter also implements
 * RawInventoryPort. Any failure disconnects the adapter and rethrows.
 */
package eu.milerio.inspector

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun connectReader(
    adapter: ReaderAdapter,
    found: ReaderDevice,
    onActiveChanged: (Boolean) -> Unit,
    onCapture: (RawProbeCapture) -> Unit,
    onError: (String) -> Unit,
    batteryState: MutableState<Int?>,
    capabilitiesState: MutableState<Capabilities?>,
    configurationState: MutableState<Configuration?>,
    deviceState: MutableState<ReaderDevice?>,
    probeState: MutableState<RawProbeController?>
) {
    try {
        adapter.connect(found.id)
        val device = adapter.getReaderInfo()
        val caps = adapter.getReaderCapabilities()
        val cfg = adapter.getConfiguration()
        adapter.startTriggerListener()
        // A battery read failure yields null, but cancellation is rethrown so that a cancelled
        // connect still stops.
        val battery = try {
            adapter.getBatteryStatus()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // This check keeps a cancelled connect from writing partial results into the states.
        currentCoroutineContext().ensureActive()
        batteryState.value = battery
        capabilitiesState.value = caps
        configurationState.value = cfg
        deviceState.value = device
        if (adapter is RawInventoryPort) {
            probeState.value = RawProbeController(adapter, adapter, onActiveChanged = onActiveChanged, onCapture = onCapture, onError = onError)
        }
    } catch (e: Exception) {
        // Disconnect even when the failure came from cancellation
        withContext(NonCancellable) { disconnectReader(adapter) }
        // Rethrowing after cleanup lets the caller see the original failure.
        throw e
    }
}
