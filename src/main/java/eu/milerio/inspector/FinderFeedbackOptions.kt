/*
 * Holds the sound and haptics toggles as Compose state, so readers recompose when they change.
 * Both start from private shared preferences and default to off. The setters are private, so
 * changes go only through sound() and haptics(). Each of these updates the state at once and then
 * persists the value with apply, which writes in the background.
 */
package eu.milerio.inspector

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FinderFeedbackOptions(context: Context) {
    private val preferences = context.getSharedPreferences("finder-feedback", Context.MODE_PRIVATE)

    private var soundState by mutableStateOf(preferences.getBoolean("sound", false))
    private var hapticsState by mutableStateOf(preferences.getBoolean("haptics", false))

    var sound: Boolean
        get() = soundState
        private set(value) { soundState = value }

    var haptics: Boolean
        get() = hapticsState
        private set(value) { hapticsState = value }

    fun sound(value: Boolean) {
        sound = value
        preferences.edit().putBoolean("sound", value).apply()
    }

    fun haptics(value: Boolean) {
        haptics = value
        preferences.edit().putBoolean("haptics", value).apply()
    }
}
