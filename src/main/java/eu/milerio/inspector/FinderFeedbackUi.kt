/*
 * Drives finder sound and haptic feedback from Compose. Options are kept per context and edited
 * through two toggles. The output composable keeps one sink per view and one policy per sink. A
 * change in finding, connection, lifecycle or either option restarts the feedback loop, which runs
 * only while resumed, and the sink is stopped on every exit.
 */
package eu.milerio.inspector

import android.os.SystemClock
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun rememberFinderFeedbackOptions(): FinderFeedbackOptions {
    val context = LocalContext.current
    // Keyed on context: recomposition reuses the same options, and a new context yields new ones.
    return remember(context) { FinderFeedbackOptions(context) }
}

@Composable
fun FinderFeedbackChoices(options: FinderFeedbackOptions) {
    Column {
        SettingToggle(label("finder_sound"), options.sound, options::sound)
        SettingToggle(label("finder_haptics"), options.haptics, options::haptics)

        Text(label("finder_feedback_hint"), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun FinderFeedbackOutput(
    model: InspectorModel,
    options: FinderFeedbackOptions,
    sinkFactory: (View, () -> Unit) -> FinderFeedbackSink = ::NativeFinderFeedback,
) {
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val unavailable = remember { mutableStateOf(false) }
    // Keyed on view. The callback lets the sink report that it cannot give feedback, which sets
    // the flag checked at the end.
    val sink = remember(view) { sinkFactory(view) { unavailable.value = true } }

    // A fresh policy is created whenever the sink changes.
    val policy = remember(sink) { FinderFeedbackPolicy() }
    val state by model.state.collectAsState()
    // Closes the sink when the view brings a new sink or the composable leaves.
    DisposableEffect(sink) { onDispose(sink::close) }

    LaunchedEffect(
        sink,
        lifecycle,
        state.finding,
        state.connected,
        options.sound,
        options.haptics,
    ) {
        // Each key change cancels this block and starts it again. With both options off, the loop
        // is skipped, but the finally block still stops the sink.
        try {
            if (state.finding && state.connected && (options.sound || options.haptics)) {
                // Feedback runs only while the lifecycle is at least RESUMED.
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    runFinderFeedback(
                        policy = policy,
                        input = {
                            val current = model.state.value
                            FinderFeedbackInput(
                                current.finding,
                                current.connected,
                                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                                current.signal,
                                current.finderSignalElapsedMs,
                                options.sound,
                                options.haptics,
                            )
                        },
                        now = SystemClock::elapsedRealtime,
                        sink = sink,
                    )
                }
            }
        } finally {
            // Also runs on cancellation, so output halts after a key change or disposal.
            sink.stop()
        }
    }

    if (unavailable.value) {
        Text(label("finder_feedback_unavailable"), color = MaterialTheme.colorScheme.error)
    }
}
