package eu.milerio.inspector

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Drives the app through its screens as a person would; the model is read only to wait on it. */
class AppDriver(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    val model: InspectorModel get() = ViewModelProvider(compose.activity as ComponentActivity)[InspectorModel::class.java]
    val state: UiState get() = model.state.value
    val files: NativeFilesModel get() = ViewModelProvider(compose.activity as ComponentActivity)[NativeFilesModel::class.java]

    /** Plays the system picker: waits for the intent it was opened with and answers it. */
    fun answerPicker(resultCode: Int, data: Intent?): Intent {
        val shadow = shadowOf(compose.activity)
        var started: ShadowActivity.IntentForResult? = null
        settle()
        compose.waitUntil(20_000) { started = shadow.nextStartedActivityForResult; started != null }
        val intent = started!!.intent
        compose.runOnUiThread { shadow.receiveResult(intent, resultCode, data) }
        settle()
        return intent
    }

    /**
     * Waits, without stepping frames, for the document work to end: under Robolectric the
     * composition stalls if it draws the working dialog while the work is still running.
     */
    fun settle() {
        val end = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(100)
            check(System.currentTimeMillis() < end) { "document work did not end: ${files.state.value}" }
        } while (files.state.value.working)
    }

    /** A content URI that the test's ContentResolver serves from a file. */
    fun document(name: String): Pair<Uri, File> {
        val file = File(compose.activity.filesDir, name)
        val uri = Uri.parse("content://test.documents/$name")
        val resolver = shadowOf(compose.activity.contentResolver)
        resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        return uri to file
    }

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
