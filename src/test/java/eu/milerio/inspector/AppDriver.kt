package eu.milerio.inspector

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

/** Drives the app through its screens as a person would; the model is read only to wait on it. */
class AppDriver(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    val model: InspectorModel get() = ViewModelProvider(compose.activity as ComponentActivity)[InspectorModel::class.java]
    val state: UiState get() = model.state.value

    fun until(timeout: Long = 20_000, condition: (UiState) -> Boolean) {
        compose.waitUntil(timeout) { condition(state) }
        compose.waitForIdle()
    }

    fun open(destination: String) = tag("nav_$destination").performClick()
    fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag, useUnmergedTree = true)
    fun text(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text)
    fun click(tag: String) = tag(tag).performClick()
    fun type(tag: String, value: String) = tag(tag).performTextReplacement(value)

    fun connect() {
        open("home")
        click("discover")
        until { it.connected }
    }

    /** Connects, scans until the whole population is seen, and stops. */
    fun scanAll(population: Int = 100) {
        connect()
        open("inventory")
        click("scan_toggle")
        until { it.scanning && it.scan.tags.size == population }
        click("scan_toggle")
        until { !it.scanning && it.scan.finalized }
    }
}
