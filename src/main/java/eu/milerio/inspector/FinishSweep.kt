/*
 * Ends a benchmark sweep by marking the state not sweeping with a completed or interrupted status,
 * then saving the runs, status, conditions and benchmarkProject on the IO dispatcher and reloading
 * the stored benchmark list into the state.
 */
package eu.milerio.inspector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun finishSweep(model: InspectorModel, completed: Boolean, benchmarkProject: String) {
    model.mutable.update {
        it.copy(
            sweeping = false, sweepStatus = if (completed) {
                "completed"
            } else {
                "interrupted"
            }
        )
    }
    try {
        withContext(Dispatchers.IO) {
            model.store.saveBenchmark(
                model.state.value.benchmarkRuns,
                model.state.value.sweepStatus,
                model.state.value.sweepConditions,
                benchmarkProject
            )
            val runs = model.store.benchmarks()
            model.mutable.update {
                it.copy(benchmarks = runs)
            }
        }
    } catch (e: Exception) {
        // A failure in the save or the reload lands here, and sweeping is already false by then.
        model.mutable.update { it.copy(error = "reader_storageFailed") }
    }
}
