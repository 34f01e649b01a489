package eu.milerio.inspector

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReaderEventCollector(
    private val model: InspectorModel,
) : FlowCollector<ReaderEvent> {
    override suspend fun emit(value: ReaderEvent) {
        when (value) {
            is ReaderEvent.Tags -> model.launch { model.engine.ingest(value.batch) }
            is ReaderEvent.Battery -> model.mutable.update {
                // Clamps out-of-range readings, e.g. 120 becomes 100 and -5 becomes 0.
                it.copy(batteryPercent = value.percent.coerceIn(0, 100))
            }
            ReaderEvent.Disconnected -> {
                model.cancelFinderIntent()
                model.mutable.update { it.copy(connected = false) }
                model.sweepJob?.cancel()
                // Stopping runs in its own coroutine, so emit does not wait for the join.
                model.launch {
                    try {
                        model.stopLocked(join = true)
                    } finally {
                        // Always leave the UI in an idle, reader-less state
                        model.mutable.update {
                            it.copy(connected = false, scanning = false, sweeping = false, readerName = null)
                        }
                    }
                }
            }
            is ReaderEvent.Trigger -> {
                if (value.pressed) {
                    // A press during a scan or sweep is ignored; a release always stops.
                    if (!model.state.value.scanning && !model.state.value.sweeping) model.start()
                } else {
                    model.stop()
                }
            }
        }
    }
}
