/*
 * Runs one raw inventory capture on a reader and exposes its progress as a state flow. start
 * checks the region review and launches runStart, which, under the mutex, compares the live reader
 * with the review, arms the port and drains old reports. It then starts inventory and launches a
 * poll loop that drains every pollMs until the window ends or a limit is hit. Every stop path
 * (stop, trigger release, disconnect, error, close) goes through signalStop, and finish then
 * disarms, stops inventory, drains again and delivers the final capture. The reports list and
 * frame are changed under the mutex, and state transitions are checked under completionLock.
 */
package eu.milerio.inspector

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RawProbeController(
    private val reader: ReaderAdapter,
    internal val port: RawInventoryPort,
    internal val maxReports: Int = 5000,
    private val pollMs: Long = 250L,
    private val requestedWindowMs: Long = 30_000L,
    private val onActiveChanged: (Boolean) -> Unit = {},
    private val onCapture: (RawProbeCapture) -> Unit = {},
    private val onError: (String) -> Unit = {}
) {
    // Bounds are checked at construction, so a maxReports of 0 or above 5000, or a pollMs above
    // one second, throws IllegalArgumentException.
    init {
        require(maxReports in 1..5000)
        require(pollMs in 1..1_000L)
        require(requestedWindowMs in 1..30_000L)
    }

    // Guards the check-and-set of closed, active, used and stopping, and the assembly of the final
    // capture, so start, stop and finish cannot interleave their transitions.
    private val completionLock = Any()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializes reader and port access between runStart, each poll tick, the republish in freeze
    // and finish.
    private val mutex = Mutex()
    private val active = AtomicBoolean(false)
    private val stopping = AtomicBoolean(false)
    private val interruptedRequested = AtomicBoolean(false)
    // Set on the first accepted start and never cleared, so a second start reports
    // reader_rawReconnectRequired.
    private val used = AtomicBoolean(false)
    // Keeps only the first error offered, because signalStop sets it with compareAndSet(null,
    // ...).
    private val pendingError = AtomicReference<String?>(null)
    @Volatile private var closed = false
    private var pollJob: Job? = null
    internal var startJob: Job? = null
    // Set before startInventory is called, so finish also calls stopInventory when startInventory
    // itself threw.
    private var attemptedRf = false
    internal val reports = ArrayList<RawSdkReport>()
    private var frame: RawProbeCapture? = null
    // While true, publish without force leaves the state untouched; finish clears it and forces
    // the final publish.
    @Volatile private var frozen = false
    private val mutable = MutableStateFlow(RawProbeState())
    val state: StateFlow<RawProbeState> = mutable.asStateFlow()

    // Passes through only the listed message keys; any other message, including null, becomes
    // reader_rawReadFailed, so IllegalStateException("boom") maps to reader_rawReadFailed.
    private fun knownError(error: Throwable): String = when (error.message) {
        "reader_disconnected", "reader_regionUnset", "reader_regionReviewRequired",
        "reader_probeReviewChanged", "reader_rawDrainLimit", "reader_rawProfileUnsupported",
        "reader_rawReconnectRequired", "reader_inventoryNotQualified",
        "reader_permissionRequired", "reader_sdkUnavailable",
        "reader_eventOverflow", "reader_disconnectUncertain",
        "reader_invalidConfiguration", "reader_capabilitiesUnavailable",
        "reader_antennaUnsupported" -> error.message!!
        else -> "reader_rawReadFailed"
    }

    private fun publish(force: Boolean = false) {
        // The reports are copied, so the published capture does not share the list that append
        // keeps growing.
        val snapshot = frame?.copy(reports = reports.toList())
        if (force || !frozen) {
            mutable.update {
                it.copy(
                    frozen = if (force) false else frozen,
                    phase = if (!force && stopping.get()) "stopping" else frame?.status ?: it.phase,
                    capture = snapshot,
                    errorKey = if (stopping.get()) {
                        pendingError.get() ?: frame?.errorKey
                    } else frame?.errorKey,
                    used = used.get()
                )
            }
        }
    }

    // Keeps each report while fewer than maxReports are held and its epc is at most 512
    // characters, tagging it with the phase. For example, with 4998 held of 5000, a batch of 5
    // keeps 2 and discards 3, which marks the frame incomplete.
    internal fun append(batch: RawSdkBatch, phase: String) {
        var discarded = 0L
        batch.reports.forEach { report ->
            if (reports.size < maxReports && report.epc.length <= 512) {
                reports += report.copy(phase = phase)
            } else {
                discarded += 1
            }
        }
        frame = frame?.let {
            it.copy(
                discardedReports = it.discardedReports + discarded,
                incomplete = it.incomplete || batch.mayBeIncomplete || discarded > 0
            )
        }
    }

    // Calls drainRawReports(500) up to 16 times and returns true at the first empty batch. If all
    // 16 batches are nonempty, it marks the frame incomplete and returns false.
    private suspend fun drain(phase: String): Boolean {
        repeat(16) {
            val batch = port.drainRawReports(500)
            append(batch, phase)
            if (batch.reports.isEmpty()) return true
        }
        frame = frame?.copy(incomplete = true)
        return false
    }

    fun start(review: RawProbeReview) {
        // The region confirmation is checked before the lock; when it is missing, nothing is
        // launched and used stays false.
        if (!review.allowedHereConfirmed) {
            mutable.update { it.copy(errorKey = "reader_regionReviewRequired") }
            return
        }
        var scheduled: kotlinx.coroutines.Job? = null
        synchronized(completionLock) {
            if (closed) {
                mutable.update { it.copy(errorKey = "reader_disconnected") }
                return
            }
            // A start while already active is ignored without an error.
            if (active.get()) return
            if (used.get()) {
                mutable.update { it.copy(errorKey = "reader_rawReconnectRequired") }
                return
            }
            // Launched lazily so that the job and the active state are
            // registered before the coroutine can run.
            val job = scope.launch(start = CoroutineStart.LAZY) { runStart(review) }
            scheduled = job
            startJob = job
            used.set(true)
            stopping.set(false)
            pendingError.set(null)
            interruptedRequested.set(false)
            active.set(true)
            mutable.update {
                it.copy(phase = "starting", errorKey = null, used = true)
            }
            onActiveChanged(true)
        }
        // The lazy job begins only here, after the lock is released and active, used and the
        // starting phase are all set.
        scheduled?.start()
    }

    private suspend fun runStart(review: RawProbeReview) {
        try {
            mutex.withLock {
                val device = reader.getReaderInfo()
                val capabilities = reader.getReaderCapabilities()
                val configuration = reader.getConfiguration()
                // Any difference between the live reader and the review, or a blank region, aborts
                // before the port is armed.
                if (device.id != review.readerId ||
                    capabilities.region != review.region ||
                    configuration != review.configuration ||
                    capabilities.region.isBlank()
                ) {
                    error("reader_probeReviewChanged")
                }
                configuration.validate(capabilities)
                frame = RawProbeCapture(reader = device, region = capabilities.region, configuration = configuration)

                val layout = port.armRawProbe(review)
                // A layout that discards on stop is rejected, because finish relies on the
                // post-stop drain.
                if (layout.discardOnStop) error("reader_rawProfileUnsupported")
                frame = frame?.copy(reportLayout = layout)
                // This drain runs non-cancellable so a stop cannot abandon it midway. It must
                // empty within 16 batches, leave the frame complete and leave room below
                // maxReports, or the start fails before RF begins.
                if (!withContext(NonCancellable) { drain("preexisting") } || frame == null ||
                    frame?.incomplete == true || reports.size >= maxReports
                ) {
                    error("reader_rawDrainLimit")
                }
                // These checks around startInventory turn a stop requested in the meantime into a
                // CancellationException, which is handled by the finish call below.
                coroutineContext.ensureActive()
                attemptedRf = true
                reader.startInventory()
                coroutineContext.ensureActive()
                frame = frame?.copy(status = "collecting_raw")
                publish()

                // Polls periodically until the requested window elapses; the
                // mutex serializes port access with stop and close.
                val began = System.nanoTime()
                // Launched in scope rather than as a child, so polling continues after runStart
                // returns and releases the mutex.
                pollJob = scope.launch {
                    try {
                        while (isActive && active.get() && !stopping.get()) {
                            delay(pollMs)
                            // Each tick drains and publishes under the mutex and non-cancellable,
                            // so a cancel from requestStop never leaves a batch half appended.
                            val stopReason = mutex.withLock {
                                withContext(NonCancellable) {
                                    val batch = port.drainRawReports(500)
                                    append(batch, "requested_interval")
                                    publish()
                                    when {
                                        batch.mayBeIncomplete -> "reader_rawIncomplete"
                                        reports.size >= maxReports -> "reader_rawRetentionLimit"
                                        else -> null
                                    }
                                }
                            }
                            if (stopReason != null) {
                                // A possibly incomplete batch or a full report list ends the
                                // capture as interrupted with that key.
                                requestStop(interrupted = true, error = stopReason)
                                return@launch
                            }
                            // Elapsed time is measured with nanoTime after each drain; with pollMs
                            // 250 and a 30000 ms window, that is about 120 ticks before a normal
                            // stop.
                            if ((System.nanoTime() - began) / 1_000_000L >= requestedWindowMs) {
                                stop()
                                return@launch
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that the cancel from requestStop or close is not reported as
                        // reader_rawReadFailed.
                        throw error
                    } catch (error: Exception) {
                        requestStop(interrupted = true, error = knownError(error))
                    }
                }
            }
        } catch (error: CancellationException) {
            // A cancelled start still runs the full cleanup before the cancellation propagates.
            finish(interrupted = true, cause = null)
            throw error
        } catch (error: Exception) {
            finish(interrupted = true, cause = knownError(error))
        }
    }

    fun freeze(value: Boolean) {
        frozen = value
        mutable.update { it.copy(frozen = value) }
        // Unfreezing republishes under the mutex, so the state catches up with reports gathered
        // while frozen.
        if (!value) scope.launch { mutex.withLock { publish() } }
    }

    fun onReaderEvent(event: ReaderEvent) {
        when (event) {
            // A trigger release stops normally; a trigger press and all other events are ignored.
            ReaderEvent.Disconnected -> requestStop(interrupted = true, error = "reader_disconnected")
            is ReaderEvent.Trigger -> if (!event.pressed) stop()
            else -> Unit
        }
    }

    fun stop() {
        requestStop(interrupted = false, error = null)
    }

    // Returns true only to the caller that first sets stopping. A normal stop during "starting" is
    // still recorded as interrupted, so stop() before collection begins ends with status
    // "interrupted".
    private fun signalStop(interrupted: Boolean, error: String?): Boolean {
        val accepted: Boolean
        synchronized(completionLock) {
            if (!active.get()) return false
            if (interrupted || mutable.value.phase == "starting") {
                interruptedRequested.set(true)
            }
            if (error != null) pendingError.compareAndSet(null, error)
            mutable.update {
                it.copy(phase = "stopping", errorKey = pendingError.get())
            }
            accepted = stopping.compareAndSet(false, true)
        }
        return accepted
    }

    private fun requestStop(interrupted: Boolean, error: String?) {
        // Only the accepted request cancels the jobs and schedules finish; later requests only add
        // their error or interrupted flag.
        if (!signalStop(interrupted, error)) return
        // Cancellation alone does not interrupt a running SDK call; finish()
        // waits for the mutex, then disarms, stops RF if it was started and
        // drains once more.
        startJob?.cancel()
        pollJob?.cancel()
        scope.launch { finish(interrupted = false, cause = null) }
    }

    internal suspend fun finish(interrupted: Boolean, cause: String?) {
        // Runs non-cancellable so that cleanup completes even when the caller
        // is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
        // Repeats signalStop so that direct callers such as runStart and close also set stopping
        // and record their cause.
        signalStop(interrupted, cause)
        mutex.withLock {
            var errorKey = cause
            // Returns early once inactive, so the several finish calls that can follow one stop do
            // the cleanup only once.
            if (!active.get()) return@withLock
            pollJob?.cancel()
            mutable.update { it.copy(phase = "stopping") }
            errorKey = errorKey ?: pendingError.get()
            try {
                port.disarmRawProbe()
            } catch (ignored: Exception) {
                errorKey = errorKey ?: "reader_rawReadFailed"
            }
            if (attemptedRf) {
                try {
                    reader.stopInventory()
                } catch (ignored: Exception) {
                    // A failed stopInventory overrides any earlier key.
                    errorKey = "reader_stopUncertain"
                }
            }
            if (frame != null) {
                try {
                    if (!drain("post_stop_drain")) errorKey = errorKey ?: "reader_rawDrainLimit"
                } catch (ignored: Exception) {
                    errorKey = errorKey ?: "reader_rawReadFailed"
                    frame = frame?.copy(incomplete = true)
                }
            }
            val finalCapture: RawProbeCapture?
            synchronized(completionLock) {
                // The first pending error wins over the local cause, except when stopping was
                // uncertain.
                errorKey = if (errorKey == "reader_stopUncertain") errorKey else pendingError.get() ?: errorKey
                // Any error turns a requested normal stop into an interrupted capture.
                val finalInterrupted = interruptedRequested.get() ||
                    errorKey != null
                frame = frame?.copy(
                    endedAt = System.currentTimeMillis(),
                    status = if (finalInterrupted) "interrupted" else "stopped",
                    incomplete = frame?.incomplete == true || finalInterrupted,
                    errorKey = errorKey
                )
                frozen = false
                publish(true)
                // The frame is null when the start failed before any capture existed, so only the
                // phase and error are published.
                if (frame == null) mutable.update { it.copy(phase = "interrupted", errorKey = errorKey) }
                active.set(false)
                finalCapture = frame?.copy(reports = reports.toList())
            }
            // The capture is delivered before the controller reports itself
            // inactive; a failing capture callback skips the error callback.
            try {
                finalCapture?.let(onCapture)
            } catch (error: Throwable) {
                onActiveChanged(false)
                throw error
            }
            onActiveChanged(false)
            errorKey?.let(onError)
        }
        }
    }

    // Marks the controller closed so later starts report reader_disconnected. It returns a job
    // launched outside scope, because scope itself is cancelled at the end.
    fun close(): Job {
        synchronized(completionLock) {
            closed = true
            signalStop(interrupted = true, error = null)
        }
        startJob?.cancel()
        pollJob?.cancel()
        return CoroutineScope(Dispatchers.IO).launch {
            withContext(NonCancellable) {
                // Wait for the start job before running the final cleanup.
                startJob?.join()
                finish(interrupted = true, cause = null)
                // Cancelling scope after cleanup ends any coroutine still left in it, such as a
                // pending freeze republish.
                scope.cancel()
            }
        }
    }
}
