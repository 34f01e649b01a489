/*
 * Plays a haptic tick and a short beep per finder pulse, but only while the view is attached,
 * shown and focused and no interruption filter is active. One ToneGenerator is created lazily and
 * reused until stop releases it. A failed tone permanently disables pulses and notifies
 * unavailable.
 */
package eu.milerio.inspector

import android.app.NotificationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.HapticFeedbackConstants
import android.view.View

class NativeFinderFeedback(
    private val view: View,
    private val unavailable: () -> Unit,
) : FinderFeedbackSink {
    private val audio = checkNotNull(view.context.getSystemService(AudioManager::class.java))
    private val notifications = checkNotNull(view.context.getSystemService(NotificationManager::class.java))
    private var tone: ToneGenerator? = null
    private var failed = false
    private var closed = false

    override fun pulse(sound: Boolean, haptics: Boolean) {
        // Each unsuitable state also releases any existing generator instead of just skipping this
        // pulse.
        if (closed || failed || !view.isAttachedToWindow || !view.isShown || !view.hasWindowFocus()) {
            stop()
            return
        }
        try {
            if (notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                stop()
                return
            }
            if (haptics)
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            // Haptics have already fired by this point, so silent, muted or sound-off pulses stay
            // tactile and only the tone is dropped.
            if (!sound || audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
                stop()
                return
            }
            val generator = tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
                .also { tone = it }
            // A false return, like a thrown RuntimeException, sets failed, so no later pulse plays
            // anything.
            if (!generator.startTone(ToneGenerator.TONE_PROP_BEEP, 40)) {
                failed = true
                stop()
                unavailable()
            }
        } catch (_: RuntimeException) {
            failed = true
            stop()
            unavailable()
        }
    }

    override fun stop() {
        // Clearing the field first, and releasing in finally, frees the generator even when
        // stopTone throws.
        tone?.let {
            tone = null
            try {
                it.stopTone()
            } catch (_: RuntimeException) {
            } finally {
                try {
                    it.release()
                } catch (_: RuntimeException) {
                }
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        stop()
    }
}
