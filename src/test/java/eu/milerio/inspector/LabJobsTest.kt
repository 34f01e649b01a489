/*
 * Drives the app through its Compose screens under Robolectric, using AppDriver. It opens the lab
 * tool, runs a power sweep, saves presets and projects, and sends them out and back in through the
 * document pickers. exportThenImport answers both pickers with the same URI, so the import reads
 * exactly the file the export wrote. The screen qualifier sets a 480 by 4000 dp window for every
 * test here.
 */
package eu.milerio.inspector

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J12 to J14 from the app's start: benchmark sweep, presets and projects. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class LabJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Every click, wait and state read below goes through this driver.
     */
    private val app = AppDriver(compose)

    /**
     * The lab tool is reached from the analyze tab, and each test here needs it open first.
     */
    private fun openLab() {
        app.open("analyze")
        app.click("tool_lab")
    }

    /** Saves a document through the picker into a file, then answers the import picker with it. */
    private fun exportThenImport(exportText: String, importText: String, name: String, newName: String) {
        // The URI handed to the pickers is backed by this file, so the test can read what was
        // saved.
        val (uri, file) = app.document(name)
        compose.onNodeWithText(exportText).performClick()
        app.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        // The dialog is dismissed only after the model reports that the saved document was
        // verified.
        compose.waitUntil(10_000) { app.files.state.value.message == "document_saved_verified" }
        compose.onNodeWithText("OK").performClick()
        assertTrue(file.readText().contains("\"schemaVersion\": 1"))
        compose.onNodeWithText(importText).performClick()
        val picker = app.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        // The import must use the open-document picker, not the create-document one.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        compose.waitUntil(10_000) { app.files.state.value.preview != null }
        // Under Robolectric the preview dialog, with its text field, never lets Compose idle; the
        // test does what its save button does, under the new name.
        when (val preview = app.files.state.value.preview!!) {
            is DocumentPreview.Preset -> app.model.importPreset(preview.value.copy(name = newName))
            is DocumentPreview.Project -> app.model.importProject(preview.value.copy(name = newName))
        }
        // Clearing the preview leaves no dialog for the next step to trip over.
        app.files.clearPreview()
    }

    @Test
    fun powerSweepGivesAPointForEachPowerAndStoresTheArchive() {
        app.connect()
        openLab()
        app.click("run_sweep")
        // A full sweep runs many power steps, so the wait is allowed up to 300 seconds.
        app.until(timeout = 300_000) { it.sweepStatus == "completed" && it.benchmarks.isNotEmpty() }
        // Twenty-six points, the first at 5.0, and every point has reads.
        assertEquals(26, app.state.benchmarkPoints.size)
        assertEquals(5.0, app.state.benchmarkPoints.first().first, 0.0)
        assertTrue(app.state.benchmarkPoints.all { it.second > 0 })
        assertEquals(null, app.state.error)
        assertEquals("completed", app.state.benchmarks.first().status)
        // After the sweep the reader is back on the default configuration.
        assertEquals(Configuration(), app.state.config)
        app.text("Export raw data").assertIsDisplayed()
    }

    @Test
    fun presetIsSavedAppliedExportedAndImported() {
        app.connect()
        // Picks the stable simulation mode in place of the fast one.
        compose.onNodeWithText("Simulation · Fast").performClick()
        compose.onNodeWithText("Simulation · Stable").performClick()
        app.click("apply_configuration")
        app.until { it.config.modeId == "mock-stable" }
        openLab()
        app.type("preset_name", "Desk")
        compose.onNodeWithText("Save preset").performClick()
        app.until { s -> s.presets.any { it.name == "Desk" } }
        // Resetting the configuration directly lets the Apply button below prove that the preset
        // restores mock-stable.
        app.model.configure(Configuration())
        app.until { it.config.modeId == "mock-fast" }
        compose.onNodeWithText("Apply").performClick()
        app.until { it.config.modeId == "mock-stable" }
        exportThenImport("Export preset", "IMPORT PRESET", "preset.json", "Desk copy")
        // The imported copy is kept next to the original, after it.
        app.until { s -> s.presets.map { it.name } == listOf("Desk", "Desk copy") }
    }

    @Test
    fun projectIsSavedExportedAndImported() {
        openLab()
        // Name and notes are set on the model directly, not by typing.
        app.model.project("Hall A")
        app.model.projectNotes("Dock doors")
        compose.onNodeWithText("Save project").performClick()
        app.until { s -> s.projects.any { it.name == "Hall A" } }
        exportThenImport("Export project", "Import project", "project.json", "Hall B")
        // The notes survive the export and import under the new name.
        app.until { s -> s.projects.any { it.name == "Hall B" && it.notes == "Dock doors" } }
    }
}
