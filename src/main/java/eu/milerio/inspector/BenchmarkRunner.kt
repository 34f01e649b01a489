package eu.milerio.inspector

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Measures each configuration in turn: it applies the configuration, runs the inventory for one
 * sample of warm-up and then for the measuring window, and reports every repetition through
 * onRun (runMeasurement). The reader's configuration from before the run is restored at the end,
 * also after a failure or cancellation (restoreConfiguration).
 */
class BenchmarkRunner {
    suspend fun run(
        reader: ReaderAdapter,
        configs: List<Configuration>,
        repetitions: Int,
        windowMs: Long,
        readCount: suspend () -> Long,
        sampleMillis: Long,
        target: String?,
        onRun: (BenchmarkRun) -> Unit,
    ) {
        // Only a simulated reader can be sampled here; any other adapter gives no observations.
        val sample: suspend () -> List<Observation>? = { (reader as? SimulationReader)?.tick() }
        val original = reader.getConfiguration()
        val primary = Ref.ObjectRef<Throwable?>()
        try {
            for (config in configs) {
                for (repetition in 0 until repetitions) {
                    currentCoroutineContext().ensureActive()
                    val actual = reader.applyConfiguration(config)
                    check(actual == config && reader.getConfiguration() == config) { "reader_readbackFailed" }
                    measure(reader, sample, actual, repetition, windowMs, sampleMillis, target, onRun)
                }
            }
        } catch (failure: Throwable) {
            primary.element = failure
            throw failure
        } finally {
            withContext(NonCancellable) { restoreConfiguration(reader, original, primary) }
        }
    }

    private suspend fun measure(
        reader: ReaderAdapter,
        sample: suspend () -> List<Observation>?,
        actual: Configuration,
        repetition: Int,
        windowMs: Long,
        sampleMillis: Long,
        target: String?,
        onRun: (BenchmarkRun) -> Unit,
    ) {
        val engine = InventoryEngine().apply { start(actual) }
        val started = Ref.BooleanRef()
        val measuring = Ref.BooleanRef()
        val completed = Ref.BooleanRef()
        val monotonic = Ref.LongRef()
        val first = Ref.ObjectRef<Long>()
        val raw = mutableListOf<Observation>()
        val truncated = Ref.BooleanRef()
        val rawBudget = Ref.IntRef().apply { element = RAW_LIMIT }
        try {
            reader.startInventory()
            started.element = true
            // One sample period of warm-up, read and discarded.
            delay(sampleMillis)
            sample()
            measuring.element = true
            monotonic.element = System.nanoTime()
            while ((System.nanoTime() - monotonic.element) / 1_000_000 < windowMs) {
                delay(sampleMillis)
                ingest(target, first, monotonic, engine, rawBudget, raw, truncated, sample())
            }
            completed.element = true
        } finally {
            withContext(NonCancellable) {
                runMeasurement(
                    started, reader, sample, measuring, completed, engine, monotonic, onRun, actual,
                    repetition, first, raw, truncated, sampleMillis, target, rawBudget,
                )
            }
        }
    }

    companion object {
        /** Raw observations kept per run; the rest are counted but marked truncated. */
        const val RAW_LIMIT = 64

        /**
         * Counts the observations of the target EPC, or all of them when there is no target. The
         * first counted read sets the time to first read; raw copies stop at the budget.
         */
        fun ingest(
            target: String?,
            first: Ref.ObjectRef<Long>,
            monotonic: Ref.LongRef,
            engine: InventoryEngine,
            rawBudget: Ref.IntRef,
            raw: MutableList<Observation>,
            truncated: Ref.BooleanRef,
            observations: List<Observation>?,
        ) {
            val counted = observations.orEmpty().filter { target == null || it.epc.equals(target, ignoreCase = true) }
            if (counted.isEmpty()) return
            if (first.element == null) first.element = (System.nanoTime() - monotonic.element) / 1_000_000
            engine.ingest(counted)
            counted.forEach {
                if (rawBudget.element > 0) {
                    raw += it
                    rawBudget.element -= 1
                } else {
                    truncated.element = true
                }
            }
        }
    }
}
