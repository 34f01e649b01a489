/*
 * Drives the app's reader screens through Compose under Robolectric, using AppDriver. It covers
 * connecting and disconnecting, scanning and history, scenario and configuration, trigger buttons,
 * memory reads, EPC writes and the finder. Each test acts on the screen, then waits on app.until
 * for the model state to match, because reader work finishes asynchronously. The finder test also
 * holds the model's mutex directly to order a stop and a start.
 */
package eu.milerio.inspector

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J2 to J9 from the app's start: home, inventory, tag memory, write and finder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class ReaderJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    @Test
    fun connectScanStopKeepsTheScanInHistory() {
        app.scanAll()
        app.text("Stopped").assertIsDisplayed()
        app.open("analyze")
        // The scan's id is read here so the test can wait for that scan to reach the top of the
        // history.
        val scan = app.state.scan.id
        app.until { it.history.firstOrNull()?.id == scan }
        // The history entry shows 100 EPCs and the Stopped status.
        compose.onAllNodesWithText("100 EPC · Stopped")[0].assertIsDisplayed()
        app.open("home")
        app.text("Connected").assertIsDisplayed()
        app.text("Disconnect").performClick()
        app.until { !it.connected }
    }

    @Test
    fun scenarioAndConfigurationReachTheReader() {
        app.connect()
        app.click("demo_controls")
        // A population of 10 is applied before the mode change, and the scan then finds exactly
        // that many tags.
        app.click("population_10")
        app.click("apply_scenario")
        app.until { it.population == 10 }
        compose.onNodeWithText("Simulation · Fast").performClick()
        compose.onNodeWithText("Simulation · Stable").performClick()
        app.click("apply_configuration")
        app.until { it.config.modeId == "mock-stable" }
        app.open("inventory")
        app.click("scan_toggle")
        app.until { it.scan.tags.size == 10 }
        app.click("scan_toggle")
        // The second toggle stops the scan, and the test waits until the scan is finalized.
        app.until { it.scan.finalized }
        assertEquals(10, app.state.scan.tags.size)
    }

    @Test
    fun triggerPressStartsAndReleaseStopsAScan() {
        app.connect()
        app.click("demo_controls")
        // Pressing the trigger starts a scan, and releasing it stops the scan.
        app.click("trigger_press")
        app.until { it.scanning }
        app.click("trigger_release")
        app.until { !it.scanning && it.scan.status == "stopped" }
    }

    @Test
    fun readMemoryShowsTheTagsMemory() {
        app.scanAll()
        // Tag rows are addressed by EPC.
        app.click("tag_300833B2DDD9010000000000")
        app.click("read_memory")
        app.until { it.memory != null }
        app.text("TID: E28000000000000000000000").assertIsDisplayed()
        app.text("Simulated chip: Simulation · Impinj family").assertIsDisplayed()
    }

    @Test
    fun writeIsReadBackAndFailWritesIsReported() {
        app.scanAll()
        app.click("tag_300833B2DDD9010000000001")
        // The typed lower-case EPC is read back in upper case after the write.
        app.type("new_epc", "abcd1234")
        app.click("review_write")
        app.click("confirm_write")
        app.until { it.memory?.epc == "ABCD1234" }
        app.text("EPC: ABCD1234").assertIsDisplayed()

        app.open("home")
        app.click("demo_controls")
        // Turning on failed writes makes the next write end with reader_writeFailed and its
        // message.
        compose.onNodeWithText("Fail writes").performClick()
        app.click("apply_scenario")
        app.until { it.failWrites }
        app.open("inventory")
        app.click("tag_300833B2DDD9010000000002")
        app.type("new_epc", "BEEF")
        app.click("review_write")
        app.click("confirm_write")
        app.until { it.error != null }
        assertEquals("reader_writeFailed", app.state.error)
        app.text("Writing the tag failed.").assertIsDisplayed()
    }

    @Test
    fun finderShowsASignalKeepsASweepOutRestartsAndRefusesBadHex() {
        app.scanAll()
        app.click("tag_300833B2DDD9010000000003")
        app.text("Find this tag").performClick()
        app.click("finder_start")
        app.until { it.finding && it.signal != null }
        app.text("Finder active").assertIsDisplayed()
        assertTrue(app.state.finderSignalElapsedMs != null)
        // A sweep asked for while the finder runs does not start.
        app.model.sweep()
        Thread.sleep(1_000)
        assertFalse(app.state.sweeping)
        // A start queued behind a stop that still waits for the reader runs after it.
        runBlocking { app.model.mutex.lock() }
        app.model.stopFinder()
        Thread.sleep(200)
        app.model.startFinder("300833B2DDD9010000000003")
        Thread.sleep(200)
        app.model.mutex.unlock()
        app.until { it.finding && !it.finderStopping && it.signal != null }
        app.click("finder_stop")
        app.until { !it.finding && !it.finderStopping }

        // "XYZ1" is not hex, so starting the finder fails with reader_invalidHex, and OK clears
        // the error.
        app.type("finder_target", "XYZ1")
        app.click("finder_start")
        app.until { it.error != null }
        assertEquals("reader_invalidHex", app.state.error)
        app.text("OK").performClick()
        app.until { it.error == null }
    }
}
