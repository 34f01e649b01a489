/*
 * Ties panel teardown to Compose disposal: when the effect leaves composition, the lifecycle
 * observer is detached and all shared panel state is handed to disconnectPanel for shutdown.
 */
package eu.milerio.inspector

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

/**
 * Holds references to the shared panel state so disposal can reset it; this class only forwards
 * them and reads none of them itself.
 */
internal class PanelDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val closing: MutableState<Boolean>,
    private val operation: MutableState<Job?>,
    private val collector: MutableState<Job?>,
    private val probe: MutableState<RawProbeController?>,
    private val adapter: MutableState<ReaderAdapter?>,
    private val device: MutableState<ReaderDevice?>,
    private val devices: MutableState<List<ReaderDevice>>,
    private val capabilities: MutableState<Capabilities?>,
    private val configuration: MutableState<Configuration?>,
    private val battery: MutableState<Int?>,
    private val trigger: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val onError: (String) -> Unit,
    private val error: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first, so lifecycle events no longer reach the observer while the panel is torn
        // down.
        lifecycle.removeObserver(observer)
        disconnectPanel(
            closing, operation, collector, probe, adapter, device, devices,
            capabilities, configuration, battery, trigger, busy, onError, error
        )
    }
}
