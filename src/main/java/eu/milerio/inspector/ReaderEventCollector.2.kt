package eu.milerio.inspector

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderEventCollector(
    private val probe: MutableState<RawProbeController?>,
    private val device: MutableState<ReaderDevice?>,
    private val capabilities: MutableState<Capabilities?>,
    private val configuration: MutableState<Configuration?>,
    private val battery: MutableState<Int?>,
    private val trigger: MutableState<String?>,
    private val error: MutableState<String>
) : FlowCollector<ReaderEvent> {
    override suspend fun emit(value: ReaderEvent) {
        // The probe sees every event, including Disconnected, before panel state changes.
        probe.value?.onReaderEvent(value)
        when (value) {
            // Disconnect clears all reader-derived state but keeps the last error message.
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
