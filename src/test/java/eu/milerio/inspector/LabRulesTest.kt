/*
 * Covers the pure rules behind the lab and its storage. BenchmarkStatistics groups runs and
 * computes rates. Presets are validated against a reader and its capabilities. The JSON transfer
 * formats round-trip and refuse altered files. SessionStore enforces its limits. The store is
 * emptied when each test instance is built and closed after each test, so its counts start from
 * zero.
 */
package eu.milerio.inspector

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the lab rests on: statistics, preset checks, transfer files, storage caps. */
@RunWith(RobolectricTestRunner::class)
class LabRulesTest {
    /**
     * deleteAll runs as the store is built, so each test sees an empty store.
     */
    private val store = SessionStore(ApplicationProvider.getApplicationContext()).apply { deleteAll() }
    private val device = ReaderDevice()
    private val caps = Capabilities()
    /**
     * A preset that matches the default device, its region and a power of 20.0. Every refusal
     * below changes one field of it.
     */
    private val preset = ReaderPreset("Desk", device.id, caps.region, Configuration(), powerDbm = 20.0)

    @After
    fun close() = store.close()

    /**
     * Builds a run with the given reads, elapsed milliseconds and status, filling the other fields
     * with fixed values.
     */
    private fun run(config: Configuration, reads: Long, elapsed: Long, status: String = "completed") =
        BenchmarkRun(config, 1, elapsed, reads, 1, null, null, emptyList(), false, status)

    @Test
    fun statisticsSummarizeCompletedRunsPerConfiguration() {
        val a = Configuration(powerId = 100)
        // Configuration a gives rates of 2 and 4 per second, a mean of 3 and a sample standard
        // deviation of √2 ≈ 1.41. The interrupted run is left out. The default configuration's 5
        // reads in 0 ms give 5,000 per second, so zero time is counted as 1 ms.
        val summaries = BenchmarkStatistics.summarize(listOf(
            run(a, 2, 1000), run(a, 4, 1000), run(a, 100, 1000, "interrupted"), run(Configuration(), 5, 0),
        ))
        assertEquals(2, summaries.size)
        assertEquals(3.0, summaries[0].meanRate, 1e-9)
        assertEquals(1.41, summaries[0].standardDeviation, 0.01)
        assertEquals(2, summaries[0].repeats)
        assertEquals(5000.0, summaries[1].meanRate, 1e-9)
        assertEquals(0.0, summaries[1].standardDeviation, 0.0)
    }

    @Test
    fun presetValidationRefusesAnotherReaderOrPower() {
        assertEquals(Configuration(), preset.validated(device, caps))
        // The refusals are a blank name, another reader, another region, a non-simulated preset, a
        // power of 21.0 instead of 20.0, and power index 7.
        listOf(
            preset.copy(name = " "),
            preset.copy(readerId = "other"),
            preset.copy(region = "EU"),
            preset.copy(simulated = false),
            preset.copy(powerDbm = 21.0),
            preset.copy(configuration = Configuration(powerId = 7)),
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { bad.validated(device, caps) } }
        // A preset with no power recorded still validates.
        assertEquals(Configuration(), preset.copy(powerDbm = null).validated(device, caps))
    }

    @Test
    fun transferFilesRoundTripAndRefuseForeignOnes() {
        assertEquals(preset, PresetTransferJson.decode(PresetTransferJson.encode(preset)))
        val presetJson = JSONObject(PresetTransferJson.encode(preset))
        // A foreign publisher, a hardware-validated claim, a fractional table index or schema
        // version 2 each make decoding fail with preset_invalid.
        listOf("publisher" to "OTHER", "hardwareValidated" to true, "powerTableIndex" to 1.5, "schemaVersion" to 2).forEach { (key, value) ->
            val bad = JSONObject(presetJson.toString()).put(key, value).toString()
            assertEquals("preset_invalid", assertThrows(IllegalArgumentException::class.java) { PresetTransferJson.decode(bad) }.message)
        }
        // A preset without a power cannot be encoded at all.
        assertThrows(IllegalArgumentException::class.java) { PresetTransferJson.encode(preset.copy(powerDbm = null)) }

        val project = LocalProject("p-1", "Hall A", "Dock\tdoors", 1_000)
        assertEquals(project, ProjectTransferJson.decode(ProjectTransferJson.encode(project)))
        val projectJson = JSONObject(ProjectTransferJson.encode(project))
        // A string where a boolean is expected, a negative time, an empty name or the preset kind
        // each make decoding fail with project_invalid.
        listOf("measurementsIncluded" to "false", "createdAtMs" to -1, "name" to "", "kind" to "reader_preset").forEach { (key, value) ->
            val bad = JSONObject(projectJson.toString()).put(key, value).toString()
            assertEquals("project_invalid", assertThrows(IllegalArgumentException::class.java) { ProjectTransferJson.decode(bad) }.message)
        }
        // Text one byte over MAX_BYTES is refused whatever it contains.
        assertThrows(IllegalArgumentException::class.java) { ProjectTransferJson.decode("x".repeat(ProjectTransferJson.MAX_BYTES + 1)) }
    }

    @Test
    fun storeKeepsThirtyPresetsThirtyProjectsAndTenBenchmarks() {
        // Saving 31 presets keeps 30. The first listed is P01, so P00 was dropped.
        repeat(31) { store.savePreset(preset.copy(name = "P%02d".format(it))) }
        assertEquals(30, store.presets().size)
        assertEquals("P01", store.presets().first().name)
        repeat(30) { store.saveProject(LocalProject("id-$it", "Project $it", createdAt = it.toLong())) }
        // A 31st project is refused rather than pushing an old one out.
        assertEquals("project_limit", assertThrows(IllegalArgumentException::class.java) {
            store.saveProject(LocalProject("id-30", "One more"))
        }.message)
        // Saving under an existing id replaces that project, so the limit does not apply.
        store.saveProject(LocalProject("id-3", "Renamed", createdAt = 3))
        assertEquals("Renamed", store.projects().first { it.id == "id-3" }.name)
        // Eleven benchmarks keep ten. An unknown status such as "done" is refused.
        repeat(11) { store.saveBenchmark(emptyList(), "completed", "", "") }
        assertEquals(10, store.benchmarks().size)
        assertThrows(IllegalArgumentException::class.java) { store.saveBenchmark(emptyList(), "done", "", "") }
    }
}
