/*
 * Drives the app's settings screen under Robolectric and checks the effects in the app's state or
 * in rendered pixels. It covers the light and dark appearance, deleting all stored data, a
 * simulated connection drop during a scan, the demo dialog, and the raw reader-diagnostics probe
 * with its region gate. Every test works through an AppDriver built on the same compose rule, so
 * tag clicks and state waits act on the one activity the rule starts. Both probe tests must call
 * connectDiagnostics first to reach the raw_start control.
 */
package eu.milerio.inspector

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J18, J19 and J21 from the app's start: settings, reader diagnostics and the demo dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h4000dp")
class SettingsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Built during construction from the rule field above, so it drives the same activity.
     */
    private val app = AppDriver(compose)

    /**
     * Reads the pixel at (2, 2) of a root screenshot, which the tests take to be the canvas
     * background. Real pixel values need the NATIVE graphics mode set on the class.
     */
    private fun corner(): Color = compose.onRoot().captureToImage().toPixelMap()[2, 2]

    @Test
    fun darkAppearanceRecoloursTheApp() {
        app.open("settings")
        // Light is chosen first, so the switch to dark starts from a known colour whatever
        // appearance was already saved.
        app.click("appearance_light")
        // Lets recomposition finish before the pixel is sampled, otherwise the old theme could
        // still be on screen.
        compose.waitForIdle()
        assertEquals(TagqiroBrand.canvasLight, corner())
        app.click("appearance_dark")
        compose.waitForIdle()
        assertEquals(TagqiroBrand.navyDeep, corner())
    }

    @Test
    fun deleteAllEmptiesHistoryPresetsAndProjects() {
        // Creates one item of each kind to delete: scan history, a preset named Desk and a saved
        // project named Hall.
        app.scanAll()
        app.model.savePreset("Desk")
        app.model.project("Hall")
        app.model.saveProject()
        // Waits until all three stores hold data, so the later emptiness shows a deletion rather
        // than stores that were never written.
        app.until { it.history.isNotEmpty() && it.presets.isNotEmpty() && it.projects.isNotEmpty() }
        app.open("settings")
        app.click("delete_all")
        // The delete only goes ahead after this second, confirming click.
        app.click("confirm_delete_all")
        // Benchmarks must be empty too, although this test never created one.
        app.until { it.history.isEmpty() && it.presets.isEmpty() && it.projects.isEmpty() && it.benchmarks.isEmpty() }
    }

    @Test
    fun simulatedDropEndsTheScanAsInterrupted() {
        app.connect()
        app.open("inventory")
        app.click("scan_toggle")
        // reads > 0 ensures a scan is really running before the drop, so there is a scan that can
        // end as interrupted.
        app.until { it.scanning && it.scan.reads > 0 }
        app.open("settings")
        app.click("simulate_drop")
        // An empty history gives firstOrNull() null, which never equals "interrupted", so the wait
        // keeps going instead of passing.
        app.until { !it.connected && !it.scanning && it.history.firstOrNull()?.status == "interrupted" }
    }

    @Test
    fun demoDialogStartsAndStopsAScan() {
        app.connect()
        app.open("settings")
        app.click("demo")
        compose.onNodeWithText("Start").performClick()
        app.until { it.scanning }
        compose.onNodeWithText("Stop").performClick()
        app.until { !it.scanning }
        compose.onNodeWithText("Close demo").performClick()
    }

    private fun connectDiagnostics() {
        app.open("settings")
        app.click("native_discover")
        // runCatching turns a failed assertExists into false, so waitUntil polls for up to 10 000
        // ms until the mock reader's row appears.
        compose.waitUntil(10_000) { runCatching { app.text("Virtual UHF Reader · mock-001").assertExists() }.isSuccess }
        app.text("Virtual UHF Reader · mock-001").performClick()
        // raw_start is only looked for once the reader is connected, and later steps depend on it.
        compose.waitUntil(10_000) { runCatching { app.tag("raw_start").assertExists() }.isSuccess }
    }

    @Test
    fun rawProbeOnTheStandInGivesAStoppedCaptureThatExports() {
        connectDiagnostics()
        app.text("Region: SIMULATION — no RF transmission").assertIsDisplayed()
        // Ticking this confirmation is what lets raw_start begin. rawProbeNeedsTheRegionConfirmed
        // skips it and expects a refusal.
        app.text("I have checked the region setting").performClick()
        app.click("raw_start")
        app.until { it.diagnosticAcquiring }
        compose.waitUntil(10_000) { runCatching { app.text("Collecting raw reports…").assertExists() }.isSuccess }
        // substring = true also accepts longer counts such as "Reports: 1000".
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Reports: 100", substring = true).assertExists() }.isSuccess }
        app.click("raw_stop")
        // Both conditions are needed: a capture may exist while acquisition is still winding down.
        app.until { it.diagnosticCapture != null && !it.diagnosticAcquiring }
        val capture = app.state.diagnosticCapture!!
        assertEquals("stopped", capture.status)
        assertTrue(capture.simulated && capture.reports.isNotEmpty())
        // The test reads this file after the export to check what was written to the uri handed to
        // the picker.
        val (uri, file) = app.document("raw.json")
        compose.onNodeWithText("Export raw capture").performClick()
        // Answers the document picker with RESULT_OK and the uri, as if a user had chosen that
        // location.
        app.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(10_000) { app.files.state.value.message == "document_saved_verified" }
        // The match is on raw text, so the exact spacing around the colon matters.
        assertTrue(file.readText().contains("\"dataKind\": \"unqualified_raw_inventory_probe\""))
        app.click("native_disconnect")
    }

    @Test
    fun rawProbeNeedsTheRegionConfirmed() {
        connectDiagnostics()
        app.click("raw_start")
        compose.waitUntil(10_000) { runCatching { app.text("Confirm the region before starting.").assertExists() }.isSuccess }
        // No capture may be created when the region was not confirmed.
        assertEquals(null, app.state.diagnosticCapture)
    }
}
