/*
 * Decides on each tick whether proximity feedback may play, and spaces pulses so a stronger signal
 * pulses more often. runFinderFeedback polls the policy in a loop and drives a sink. The policy
 * keeps the time of its last pulse, so one instance serves one loop.
 */
package eu.milerio.inspector

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class FinderFeedbackPolicy {
    private var lastPulse: Long? = null

    fun tick(input: FinderFeedbackInput, nowElapsedMs: Long): FinderFeedbackDecision {
        val receivedAt = input.receivedElapsedMs
        // A signal received at 9000 ms is fresh at 10000 ms but stale at 10001 ms, and one
        // timestamped after now is rejected.
        val eligible = input.active &&
            input.connected &&
            input.foreground &&
            (input.sound || input.haptics) &&
            validSignal(input.signalDbm) &&
            receivedAt != null &&
            receivedAt >= 0 &&
            nowElapsedMs >= receivedAt &&
            nowElapsedMs - receivedAt <= STALE_MS
        // An ineligible tick leaves lastPulse unchanged.
        if (!eligible) {
            return FinderFeedbackDecision(false)
        }

        val previous = lastPulse
        if (previous != null) {
            // If the clock reads earlier than the last pulse, the tick stays eligible but gives no
            // pulse, and lastPulse is kept.
            if (nowElapsedMs < previous) {
                return FinderFeedbackDecision(true)
            }
            // Eligibility has already shown that signalDbm is non-null and valid.
            val interval = intervalMs(input.signalDbm!!)
            if (nowElapsedMs - previous < interval) {
                return FinderFeedbackDecision(true)
            }
        }
        // With no previous pulse, the first eligible tick pulses immediately.
        lastPulse = nowElapsedMs
        return FinderFeedbackDecision(true, input.sound, input.haptics)
    }

    companion object {
        const val MIN_INTERVAL_MS = 250L
        const val MAX_INTERVAL_MS = 1_200L
        const val STALE_MS = 1_000L

        fun validSignal(value: Double?): Boolean =
            value != null && value.isFinite() && value <= 0.0

        fun intervalMs(signal: Double): Long {
            require(validSignal(signal))
            // Closeness maps -85 dBm to 0 and -30 dBm to 1. For example, -57.5 gives 0.5, so 1200
            // - 0.5 * 950 = 725 ms.
            val closeness = ((signal + 85.0) / 55.0).coerceIn(0.0, 1.0)
            return (MAX_INTERVAL_MS - closeness * (MAX_INTERVAL_MS - MIN_INTERVAL_MS)).toLong()
        }
    }
}

suspend fun runFinderFeedback(
    policy: FinderFeedbackPolicy,
    input: () -> FinderFeedbackInput,
    now: () -> Long,
    sink: FinderFeedbackSink,
    awaitTick: suspend () -> Unit = { delay(50) }
) {
    try {
        while (true) {
            coroutineContext.ensureActive()
            val decision = policy.tick(input(), now())
            if (!decision.eligible) {
                // stop is called again on every ineligible tick, not only on the change.
                sink.stop()
            } else if (decision.sound || decision.haptics) {
                sink.pulse(decision.sound, decision.haptics)
            }
            awaitTick()
        }
    } finally {
        // The sink is stopped whether the loop ends by cancellation or by an exception.
        sink.stop()
    }
}
