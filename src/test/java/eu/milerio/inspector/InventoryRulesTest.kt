/*
 * Exercises InventoryEngine. start opens a run, ingest folds batches of Observations into per-tag
 * records, snapshot reports totals as of a given time, and stop ends the run. The CSV is built
 * from a stopped snapshot. Engine checks call start first, because batches that arrive outside a
 * run are dropped without being counted. The last test drives MockReader through connect,
 * scenario, inventory and writes, which must happen in that order.
 */
package eu.milerio.inspector

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the scan jobs rest on: engine counting and caps, the CSV report, the mock reader. */
@RunWith(RobolectricTestRunner::class)
class InventoryRulesTest {
    /**
     * Starting at time 0 makes every snapshot(now = …) below measure elapsed time from zero.
     */
    private fun running() = InventoryEngine().apply { start(Configuration(), now = 0) }

    @Test
    fun engineCountsDeltasAndCumulativeCountsWithResets() {
        val engine = running()
        // Delta counts add up: 2 + 2 gives 4 reads. The average of -50 and -70 is -60, the latest
        // value is -70 and the peak is -50.
        engine.ingest(listOf(Observation("AAAA", -50.0, count = 2, time = 1), Observation("AAAA", -70.0, count = 2, time = 2)))
        // Cumulative counts add only their rise. 7 adds 7, 10 adds 3, a repeated 10 adds 0, and a
        // fall to 4 is taken as a reset that adds 4. That gives 14 for BBBB and 18 in all.
        engine.ingest(listOf(
            Observation("BBBB", -60.0, count = 7, semantics = CountSemantics.CUMULATIVE),
            Observation("BBBB", -60.0, count = 10, semantics = CountSemantics.CUMULATIVE),
            Observation("BBBB", -60.0, count = 10, semantics = CountSemantics.CUMULATIVE),
            Observation("BBBB", -60.0, count = 4, semantics = CountSemantics.CUMULATIVE),
        ))
        val snapshot = engine.snapshot(now = 0)
        val a = snapshot.tags.first { it.epc == "AAAA" }
        assertEquals(4, a.reads)
        assertEquals(-60.0, a.averageRssi, 1e-9)
        assertEquals(-70.0, a.latestRssi, 1e-9)
        assertEquals(-50.0, a.peakRssi, 1e-9)
        assertEquals(14, snapshot.tags.first { it.epc == "BBBB" }.reads)
        assertEquals(18, snapshot.reads)
    }

    @Test
    fun engineSkipsMalformedReadsAndIgnoresBatchesOutsideARun() {
        val engine = InventoryEngine()
        // This batch arrives before start and must leave no trace.
        engine.ingest(listOf(Observation("AAAA", -50.0)))
        engine.start(Configuration(), now = 0)
        // An empty EPC, a NaN RSSI and antenna 0 are each skipped, so the run still has 0 reads.
        engine.ingest(listOf(Observation("", -50.0), Observation("AAAA", Double.NaN), Observation("AAAA", -50.0, antenna = 0)))
        assertEquals(0, engine.snapshot(now = 0).reads)
        engine.stop()
        // A batch after stop is neither counted as reads nor as dropped observations.
        engine.ingest(listOf(Observation("AAAA", -50.0)))
        val stopped = engine.snapshot()
        assertEquals("stopped", stopped.status)
        assertEquals(0, stopped.reads)
        assertEquals(0L, stopped.droppedObservations)
    }

    @Test
    fun engineCapsDistinctTagsAndCountsTheDrops() {
        val engine = running()
        // The first 10,000 distinct EPCs are kept and the 10,001st is dropped and counted. A later
        // read of a tag already kept still counts, giving 10,000 + 1 = 10,001 reads.
        engine.ingest(List(10_001) { Observation("%08X".format(it), -50.0) })
        engine.ingest(listOf(Observation("00000000", -50.0)))
        val snapshot = engine.snapshot(now = 0)
        assertEquals(10_000, snapshot.tags.size)
        assertEquals(1L, snapshot.droppedObservations)
        assertEquals(10_001, snapshot.reads)
    }

    @Test
    fun engineSamplesTheRateEvery250Ms() {
        val engine = running()
        // At 100 ms no sample has been taken yet, so the rate is 0. At 250 ms, 500 reads over 0.25
        // s give 2,000 per second, which becomes the first history point.
        engine.ingest(List(500) { Observation("AAAA", -50.0) })
        assertEquals(0.0, engine.snapshot(now = 100).rate, 0.0)
        val sampled = engine.snapshot(now = 250)
        assertEquals(2000.0, sampled.rate, 1e-9)
        assertEquals(listOf(2000.0), sampled.history)
    }

    @Test
    fun csvNeedsAStoppedScanAndQuotesFormulaCells() {
        // A project name that starts with "=" would be read as a formula by spreadsheet programs.
        val engine = InventoryEngine().apply { start(Configuration(), now = 0, project = "=SUM(A1)") }
        engine.ingest(listOf(Observation("AAAA", -50.0, time = 5)))
        // csv() on a snapshot of a running scan throws.
        assertThrows(IllegalArgumentException::class.java) { engine.snapshot().csv() }
        engine.stop(interrupted = true)
        // Exactly two elements means one header, one row and no trailing line break, since lines()
        // would return an empty third element after one.
        val lines = engine.snapshot().csv().lines()
        assertEquals(2, lines.size)
        assertTrue(lines[0].startsWith("product,simulated,epc,read_count"))
        // The EPC is quoted. It is followed by the count 1 and by first and last times of 5.
        assertTrue(lines[1].startsWith("TAGQIRO,true,\"AAAA\",1,5,5,-50.0"))
        assertTrue(lines[1].contains("\"interrupted\""))
        // The formula-like value is prefixed with an apostrophe and quoted.
        assertTrue(lines[1].contains("\"'=SUM(A1)\""))
    }

    @Test
    fun mockReaderChecksItsScenarioAndWrites() = runBlocking {
        val reader = MockReader()
        // Reading the configuration before connect is a state error.
        assertThrows(IllegalStateException::class.java) { runBlocking { reader.getConfiguration() } }
        reader.connect("mock-001")
        // A population of 5 is refused, while 10 is accepted below.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { reader.scenario(5, false, false) } }
        reader.scenario(10, lowBattery = true, fail = false)
        assertEquals(8, reader.getBatteryStatus())
        reader.startInventory()
        // Each tick yields 500 observations spread over the 10 tags of the scenario.
        assertEquals(500, reader.tick().size)
        assertEquals(10, reader.tick().map { it.epc }.toSet().size)
        // The scenario cannot change while inventory runs.
        assertThrows(IllegalStateException::class.java) { runBlocking { reader.scenario(10, false, false) } }
        reader.stopInventory()
        val epc = "300833B2DDD9010000000000"
        assertThrows(IllegalArgumentException::class.java) { runBlocking { reader.writeTag(epc, "ABC") } }
        // The lower-case EPC is accepted and read back in upper case.
        assertEquals("BEEF", reader.writeTag(epc, "beef").epc)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { reader.writeTag("300833B2DDD9010000000001", "BEEF") } }
        reader.scenario(10, lowBattery = false, fail = true)
        // With fail set, a write ends in a state error.
        assertThrows(IllegalStateException::class.java) { runBlocking { reader.writeTag(epc, "CAFE") } }
        // An EPC that is not in the population is not found.
        assertFalse(reader.locateTag("FFFF") != null)
    }
}
