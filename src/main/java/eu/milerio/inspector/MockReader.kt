/*
 * Simulates a tag reader entirely in memory, with every state-changing call serialized by one
 * Mutex. connect must succeed before info, configuration, read, write or locate calls are
 * accepted. scenario resets the simulated world (tag count, battery level, write failures, renamed
 * tags) while inventory is stopped. After startInventory, each tick returns a batch of
 * observations that cycles through the generated tag ids. Battery, disconnect and trigger notices
 * go out through the shared event flow.
 */
package eu.milerio.inspector

import java.util.Locale
import java.util.Random
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MockReader : SimulationReader {
    /**
     * With no replay, events emitted while nobody collects are dropped; the 32-slot buffer lets
     * tryEmit succeed without suspending while collectors fall behind.
     */
    private val events = MutableSharedFlow<ReaderEvent>(extraBufferCapacity = 32)
    private val mutex = Mutex()
    private var connected = false
    private var running = false
    private var trigger = false
    private var failWrites = false
    private var population = 100
    private var cursor = 0
    private var battery = 86
    private var config = Configuration()
    /**
     * The fixed seed makes each new instance produce the same signal sequence.
     */
    private var rng = Random(42)
    /**
     * Maps a tag index to its rewritten id; epc() checks this before generating the default id.
     */
    private val overrides = mutableMapOf<Int, String>()

    override fun subscribeToEvents(): SharedFlow<ReaderEvent> = events.asSharedFlow()
    override suspend fun discoverReaders() = listOf(ReaderDevice())
    override suspend fun connect(id: String) = mutex.withLock { require(id == "mock-001") { "reader_unavailable" }; connected = true }
    override suspend fun disconnect() = mutex.withLock { running = false; connected = false; events.tryEmit(ReaderEvent.Disconnected); Unit }
    override suspend fun reconnect() = connect("mock-001")
    private fun requireConnection() = check(connected) { "reader_disconnected" }
    override suspend fun getReaderInfo() = mutex.withLock { requireConnection(); ReaderDevice() }
    override suspend fun getReaderCapabilities() = mutex.withLock { requireConnection(); Capabilities() }
    override suspend fun getBatteryStatus() = mutex.withLock { requireConnection(); battery }
    override suspend fun getConfiguration() = mutex.withLock { requireConnection(); config }
    override suspend fun applyConfiguration(value: Configuration) = mutex.withLock {
        requireConnection(); check(!running) { "reader_inventoryActive" }
        value.validate(Capabilities()); config = value; value
    }
    override suspend fun scenario(size: Int, lowBattery: Boolean, fail: Boolean) = mutex.withLock {
        // Only these five sizes are accepted; anything else throws IllegalArgumentException.
        check(!running) { "reader_inventoryActive" }; require(size in listOf(1, 10, 100, 1000, 10000))
        population = size; battery = if (lowBattery) 8 else 86; failWrites = fail; cursor = 0; overrides.clear()
        events.tryEmit(ReaderEvent.Battery(battery))
        Unit
    }
    override suspend fun startInventory() = mutex.withLock { requireConnection(); running = true }
    override suspend fun stopInventory() = mutex.withLock { running = false }

    /**
     * The index is zero-padded to 10 uppercase hex digits, so index 255 gives
     * 300833B2DDD90100000000FF.
     */
    private fun epc(index: Int) = overrides[index] ?: "300833B2DDD901%010X".format(Locale.ROOT, index)
    /**
     * A linear scan over the population; it returns null for unknown ids and for ids that have
     * been replaced by an override.
     */
    private fun index(epc: String) = (0 until population).firstOrNull { epc(it) == epc }

    override suspend fun tick() = mutex.withLock {
        if (!running || !connected) return@withLock emptyList<Observation>()
        val count = if (config.modeId == "mock-fast") 500 else 180
        // The cursor wraps by modulo, so with population 10 and 180 reads each tag appears 18
        // times; with powerId 300 the signal falls between -56.0 and -42.1.
        List(count) { Observation(epc(cursor++ % population), -80.0 + config.powerId / 10.0 * 0.8 + rng.nextInt(140) / 10.0) }
    }

    private fun memory(epc: String): TagMemory {
        val index = index(epc) ?: error("reader_invalidTarget")
        // The family label is picked by index % 3, so index 4 gets the second entry.
        return TagMemory(epc, "E280%020X".format(Locale.ROOT, index), "00000000", listOf("Simulation · Impinj family", "Simulation · NXP family", "Simulation · EM family")[index % 3])
    }
    override suspend fun readTag(epc: String) = mutex.withLock { requireConnection(); memory(epc) }
    override suspend fun writeTag(epc: String, newEpc: String) = mutex.withLock {
        requireConnection(); check(!running) { "reader_inventoryActive" }
        val index = index(epc) ?: error("reader_invalidTarget")
        // The new id must be 4 to 124 hex characters in whole groups of four, so ABCD passes and
        // ABC fails.
        require(newEpc.length in 4..124 && newEpc.length % 4 == 0 && newEpc.all { it in "0123456789abcdefABCDEF" }) { "reader_invalidHex" }
        // Uppercasing matches the generated id format; an id already held by any tag, including
        // this one, is refused.
        val value = newEpc.uppercase(Locale.ROOT); require(index(value) == null) { "reader_invalidTarget" }
        // The forced failure is checked only after the input is validated, so bad input still
        // reports its own error.
        check(!failWrites) { "reader_writeFailed" }; overrides[index] = value; memory(value)
    }
    /**
     * A known tag gets a random signal from -75.0 to -36.0.
     */
    override suspend fun locateTag(epc: String) = mutex.withLock { requireConnection(); if (index(epc) != null) -75.0 + rng.nextInt(40) else null }
    override suspend fun startTriggerListener() { trigger = true }
    override suspend fun stopTriggerListener() { trigger = false }
    /**
     * Presses are emitted only between startTriggerListener and stopTriggerListener; otherwise
     * they are ignored.
     */
    override suspend fun simulateTrigger(pressed: Boolean) { if (trigger) events.emit(ReaderEvent.Trigger(pressed)) }
}
