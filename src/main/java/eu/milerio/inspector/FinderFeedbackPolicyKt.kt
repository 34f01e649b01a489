@file:JvmName("FinderFeedbackPolicyKt")

package eu.milerio.inspector

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

suspend fun runFinderFeedback(
    policy: FinderFeedbackPolicy,
    input: () -> FinderFeedbackInput,
    now: () -> Long,
    sink: FinderFeedbackSink,
    awaitTick: suspend () -> Unit = { delay(50) }
) {
    // finally stops the sink on cancellation and on exceptions from input, tick or sink.
    try {
        while (true) {
            coroutineContext.ensureActive()
            val decision = policy.tick(input(), now())
            // stop is repeated on every ineligible tick, so it must tolerate duplicate calls.
            if (!decision.eligible) {
                sink.stop()
            } else if (decision.sound || decision.haptics) {
                sink.pulse(decision.sound, decision.haptics)
            }
            awaitTick()
        }
    } finally {
        sink.stop()
    }
}
