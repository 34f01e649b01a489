/*
 * Checks the rule objects the program exposes to its callers. EntitlementPolicy decides on Pro
 * access from purchase evidence. ZebraCapabilityRules checks power tables, region, antenna and
 * configuration changes. ReaderSessionGate hands out tokens, and each new token makes the older
 * ones stale. ReaderConnectionTransaction runs prepare, connect and commit under a mutex and rolls
 * back on failure or cancellation. The transaction checks run inside one runBlocking, so the order
 * of suspension points decides what each log holds.
 */
package eu.milerio.inspector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22: the rule objects the program offers its callers. */
@RunWith(RobolectricTestRunner::class)
class PublicRulesTest {
    /**
     * Evidence checked at 1,000 and valid until 2,000.
     */
    private val paid = VerifiedEntitlement("pro", PurchaseState.PURCHASED, verified = true, acknowledged = true, validUntilMs = 2_000, checkedAtMs = 1_000)

    @Test
    fun entitlementNeedsAVerifiedAcknowledgedCurrentPurchase() {
        assertTrue(EntitlementPolicy.grantsPro(paid, setOf("pro"), now = 1_500))
        // Only time 1,500 with complete evidence grants Pro. 999 is before the check time, and
        // 2,000 is not before validUntilMs.
        listOf(
            null to 1_500L,
            paid.copy(productId = "other") to 1_500L,
            paid.copy(state = PurchaseState.PENDING) to 1_500L,
            paid.copy(state = PurchaseState.REVOKED) to 1_500L,
            paid.copy(verified = false) to 1_500L,
            paid.copy(acknowledged = false) to 1_500L,
            paid to 999L,
            paid to 2_000L,
        ).forEach { (evidence, now) -> assertFalse(EntitlementPolicy.grantsPro(evidence, setOf("pro"), now)) }
        // With no accepted product ids, even complete evidence grants nothing.
        assertFalse(EntitlementPolicy.grantsPro(paid, emptySet(), 1_500))
    }

    @Test
    fun capabilityRulesGuardTablesRegionAntennaAndChanges() {
        // Table entries are hundredths, so 1000 becomes 10.0 and 3000 becomes 30.0. Each level
        // takes its position in the table as its index.
        assertEquals(listOf(PowerLevel(0, 10.0), PowerLevel(1, 30.0)), ZebraCapabilityRules.powerLevels(intArrayOf(1000, 3000)))
        assertThrows(IllegalArgumentException::class.java) { ZebraCapabilityRules.powerLevels(IntArray(0)) }
        // An empty table and a table of 4,097 entries are both refused.
        assertThrows(IllegalArgumentException::class.java) { ZebraCapabilityRules.powerLevels(IntArray(4097)) }
        ZebraCapabilityRules.requireConfiguredRegion("EU", 276)
        // A blank region name fails with reader_regionUnset, and a code of 0 also fails.
        assertEquals("reader_regionUnset", assertThrows(IllegalStateException::class.java) { ZebraCapabilityRules.requireConfiguredRegion(" ", 276) }.message)
        assertThrows(IllegalStateException::class.java) { ZebraCapabilityRules.requireConfiguredRegion("EU", 0) }
        // Exactly one antenna, with a nonzero id, is required.
        assertEquals(1, ZebraCapabilityRules.singleAntenna(shortArrayOf(1)))
        assertThrows(IllegalStateException::class.java) { ZebraCapabilityRules.singleAntenna(shortArrayOf(1, 2)) }
        assertThrows(IllegalStateException::class.java) { ZebraCapabilityRules.singleAntenna(shortArrayOf(0)) }
        val current = Configuration()
        // Changing only the power passes. A session change fails as not qualified, and power index
        // 7 fails as an argument error.
        ZebraCapabilityRules.powerOnlyChange(current.copy(powerId = 300), current, Capabilities())
        assertEquals("reader_configurationNotQualified", assertThrows(IllegalStateException::class.java) {
            ZebraCapabilityRules.powerOnlyChange(current.copy(session = "S1"), current, Capabilities())
        }.message)
        assertThrows(IllegalArgumentException::class.java) { ZebraCapabilityRules.powerOnlyChange(current.copy(powerId = 7), current, Capabilities()) }
        assertThrows(IllegalStateException::class.java) { ZebraCapabilityRules.requireQualifiedInventory() }
    }

    @Test
    fun sessionGateRefusesStaleTokens() {
        // The second begin makes the first token stale.
        val gate = ReaderSessionGate()
        val first = gate.begin()
        val second = gate.begin()
        assertFalse(gate.isLatest(first))
        assertFalse(gate.accept(first) { error("stale") })
        var runs = 0
        // The counter rises three times: accept and invalidate on the latest token, then
        // clearIfLatest. After invalidate, accept refuses that token, but clearIfLatest still
        // treats it as the latest.
        assertTrue(gate.accept(second) { runs++ })
        assertTrue(gate.invalidate(second) { runs++ })
        assertFalse(gate.invalidate(second) { runs++ })
        assertFalse(gate.accept(second) { runs++ })
        assertTrue(gate.clearIfLatest(second) { runs++ })
        assertFalse(gate.clearIfLatest(first) { runs++ })
        assertEquals(3, runs)
    }

    @Test
    fun connectionTransactionRollsBackOnFailureAndCancellation() = runBlocking {
        val log = mutableListOf<String>()
        // On success connect then commit run, and rollback never runs.
        ReaderConnectionTransaction.run(Mutex(), prepare = { "r" }, connect = { log += "connect" }, commit = { log += "commit" }, rollback = { log += "rollback" })
        assertEquals(listOf("connect", "commit"), log)

        log.clear()
        // When connect fails, rollback runs and commit does not. The connect error is rethrown
        // with the rollback error attached as suppressed.
        val failure = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                ReaderConnectionTransaction.run(Mutex(), prepare = { "r" }, connect = { error("connect failed") }, commit = { log += "commit" },
                    rollback = { log += "rollback"; error("rollback failed") })
            }
        }
        assertEquals("connect failed", failure.message)
        assertEquals("rollback failed", failure.suppressed.single().message)
        assertEquals(listOf("rollback"), log)

        log.clear()
        // UNDISPATCHED makes the coroutine start at once and suspend on the locked mutex. It is
        // then cancelled before the lock frees, so prepare never runs and nothing is logged.
        val mutex = Mutex(locked = true)
        val waiting = async(start = CoroutineStart.UNDISPATCHED) {
            ReaderConnectionTransaction.run(mutex, prepare = { log += "prepare"; "r" }, connect = {}, commit = { log += "commit" }, rollback = { log += "rollback" })
        }
        waiting.cancel()
        mutex.unlock()
        assertThrows(CancellationException::class.java) { runBlocking { waiting.await() } }
        assertEquals(emptyList<String>(), log)

        lateinit var self: Job
        // A job that cancels itself during connect gets a rollback and no commit.
        self = launch {
            ReaderConnectionTransaction.run(Mutex(), prepare = { "r" }, connect = { self.cancel() }, commit = { log += "commit" }, rollback = { log += "rollback" })
        }
        self.join()
        assertEquals(listOf("rollback"), log)
    }
}
