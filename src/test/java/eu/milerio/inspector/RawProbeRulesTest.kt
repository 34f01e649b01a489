/*
 * Tests RawProbeController against a connected SimulatedReaderDevice. start checks the review,
 * then the phase moves to collecting_raw and ends as stopped or interrupted, with a capture and
 * possibly an errorKey. The controller runs on its own, so the helpers poll state.value with real
 * sleeps and give up after 10 seconds. RawProbeJson turns only finished captures into JSON.
 */
package eu.milerio.inspector

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RawProbeController's rules and the JSON its captures export as. */
@RunWith(RobolectricTestRunner::class)
class RawProbeRulesTest {
    private val device = SimulatedReaderDevice()
    /**
     * A review of the simulated reader with its default region and configuration, with the region
     * confirmed.
     */
    private val review = RawProbeReview("mock-001", Capabilities().region, Configuration(), allowedHereConfirmed = true)

    init {
        // The device is connected once per test instance, before any controller is built.
        runBlocking { device.connect("mock-001") }
    }

    /**
     * Polls every 20 ms until the phase is stopped or interrupted, and returns that final state.
     */
    private fun RawProbeController.awaitEnd(): RawProbeState {
        val end = System.currentTimeMillis() + 10_000
        while (state.value.phase !in setOf("stopped", "interrupted")) {
            check(System.currentTimeMillis() < end) { "probe did not end: ${state.value}" }
            Thread.sleep(20)
        }
        return state.value
    }

    private fun RawProbeController.awaitCollecting() {
        val end = System.currentTimeMillis() + 10_000
        while (state.value.phase != "collecting_raw") {
            check(System.currentTimeMillis() < end) { "probe did not start: ${state.value}" }
            Thread.sleep(10)
        }
    }

    @Test
    fun aControllerStartsOnceAndOnlyWithTheRegionConfirmed() {
        val captures = mutableListOf<RawProbeCapture>()
        val probe = RawProbeController(device, device, pollMs = 20, onCapture = { captures += it })
        // Without the region confirmed, start fails before the controller is marked as used.
        probe.start(review.copy(allowedHereConfirmed = false))
        assertEquals("reader_regionReviewRequired", probe.state.value.errorKey)
        assertFalse(probe.state.value.used)
        probe.start(review)
        probe.awaitCollecting()
        // Gives a few 20 ms polls time to gather reports.
        Thread.sleep(100)
        probe.stop()
        val ended = probe.awaitEnd()
        assertEquals("stopped", ended.phase)
        assertTrue(ended.capture!!.reports.isNotEmpty())
        // onCapture fires once, with the same capture the state holds.
        assertEquals(listOf(ended.capture), captures)
        probe.start(review)
        // A used controller refuses a second start until the reader is reconnected.
        assertEquals("reader_rawReconnectRequired", probe.state.value.errorKey)
    }

    @Test
    fun aChangedReaderOrAFullRetentionInterruptsTheCapture() {
        val changed = RawProbeController(device, device, pollMs = 20)
        // The review names power index 100, which does not match the reader's configuration, so
        // the capture is interrupted.
        changed.start(review.copy(configuration = Configuration(powerId = 100)))
        assertEquals("reader_probeReviewChanged", changed.awaitEnd().errorKey)

        // With room for only five reports, the capture ends as interrupted. It keeps five, is
        // marked incomplete and counts what it discarded.
        val small = RawProbeController(device, device, maxReports = 5, pollMs = 20)
        small.start(review)
        val full = small.awaitEnd()
        assertEquals("interrupted", full.phase)
        assertEquals("reader_rawRetentionLimit", full.errorKey)
        assertEquals(5, full.capture!!.reports.size)
        assertTrue(full.capture!!.incomplete && full.capture!!.discardedReports > 0)
    }

    @Test
    fun aFailedRfStopIsReportedAsUncertain() {
        // Delegates everything to the device except a stop that always throws.
        val reader = object : ReaderAdapter by device {
            override suspend fun stopInventory() = throw IllegalStateException("stop failed")
        }
        val errors = mutableListOf<String>()
        val probe = RawProbeController(reader, device, pollMs = 20, onError = { errors += it })
        probe.start(review)
        probe.awaitCollecting()
        probe.stop()
        val ended = probe.awaitEnd()
        assertEquals("reader_stopUncertain", ended.errorKey)
        assertEquals("interrupted", ended.phase)
        // A failed stop ends the capture as interrupted with reader_stopUncertain, and onError
        // hears it exactly once.
        assertEquals(listOf("reader_stopUncertain"), errors)
    }

    @Test
    fun rawJsonExportsOnlyFinishedCaptures() {
        val open = RawProbeCapture(reader = ReaderDevice(), region = "R", configuration = Configuration())
        // A capture with no end time or final status cannot be encoded.
        assertThrows(IllegalArgumentException::class.java) { RawProbeJson.encode(open) }
        val report = RawSdkReport("ABCD", 3, -50, 1, 7, "post_stop_drain")
        // The finished capture marks itself simulated with unqualified counts, omits errorKey when
        // there is none, and carries the reader's id.
        val json = JSONObject(RawProbeJson.encode(open.copy(endedAt = 9, status = "stopped", reports = listOf(report))))
        assertEquals(true, json.getBoolean("simulated"))
        assertEquals(false, json.getBoolean("countsQualified"))
        assertFalse(json.has("errorKey"))
        assertEquals(1, json.getJSONArray("reports").length())
        assertEquals("mock-001", json.getJSONObject("reader").getString("id"))
    }
}
