/*
 * Holds the inspector's whole UI state as one immutable value. Every property is a val with a
 * default, so UiState() gives a disconnected, idle, unpaused reader at battery 86 and population
 * 100, with no history or presets. A changed state is made with copy().
 */
package eu.milerio.inspector

/**
 * The nullable fields (error, memory, signal, finderSignalElapsedMs, diagnosticCapture) start
 * null. Being a data class, equality compares every field, and the list fields compare by their
 * contents.
 */
data class UiState(
    val connected: Boolean = false,
    val scanning: Boolean = false,
    val paused: Boolean = false,
    val battery: Int = 86,
    val population: Int = 100,
    val lowBattery: Boolean = false,
    val failWrites: Boolean = false,
    val config: Configuration = Configuration(),
    val capabilities: Capabilities = Capabilities(),
    val scan: Snapshot = Snapshot(),
    val history: List<Snapshot> = emptyList(),
    val error: String? = null,
    val memory: TagMemory? = null,
    val signal: Double? = null,
    val sweeping: Boolean = false,
    val benchmarkPoints: List<Pair<Double, Double>> = emptyList(),
    /** Sweep outcome; starts as "idle". */
    val sweepStatus: String = "idle",
    /** User-named reader setups. */
    val presets: List<ReaderPreset> = emptyList(),
    /** Named benchmark project. */
    val project: String = "",
    val benchmarkRuns: List<BenchmarkRun> = emptyList(),
    val sweepConditions: String = "",
    val benchmarks: List<BenchmarkArchive> = emptyList(),
    val projects: List<LocalProject> = emptyList(),
    val projectId: String = "",
    val projectNotes: String = "",
    val diagnosticAcquiring: Boolean = false,
    val finding: Boolean = false,
    /** Tag being followed by the finder. */
    val finderTarget: String = "",
    /** Elapsed-time stamp of the latest finder signal, if any. */
    val finderSignalElapsedMs: Long? = null,
    val finderIntentEpoch: Long = 0L,
    val finderStopping: Boolean = false,
    val diagnosticCapture: RawProbeCapture? = null,
)
