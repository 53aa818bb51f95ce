/*
 * Checks tunnel-core rules with small fakes and no Android runtime. The tests cover TunnelBridge
 * ownership, tickets and recovery admissions; ForeignVpnLedger telling our tunnels from others;
 * PhysicalPath change reports; SessionCleanup stage order and retries; CleanupAttempts reuse;
 * StopDiagnostics parsing; and NativeTunnelRuntime's /30 address allocation. A failure is compared
 * by its exception message through code, which gives null when the block does not throw.
 */
package com.fenvolor.vpn

import com.elnonix.vpn.core.CleanupAttempts
import com.elnonix.vpn.core.ForeignVpnLedger
import com.elnonix.vpn.core.NativeTunnelRuntime
import com.elnonix.vpn.core.NativeTunnelSnapshot
import com.elnonix.vpn.core.NativeTunnelSpec
import com.elnonix.vpn.core.PhysicalPath
import com.elnonix.vpn.core.SessionCleanup
import com.elnonix.vpn.core.StopDiagnostics
import com.elnonix.vpn.core.TunnelBridge
import com.elnonix.vpn.core.TunnelHandle
import com.elnonix.vpn.core.TunnelHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class TunnelRulesTest {
    /**
     * A single spec is shared by every reservation.
     */
    private val spec = NativeTunnelSpec("{}", 10808, "freenetTestUser01", "freenetTestPass0001", listOf("10.0.0.0" to 8))

    /**
     * released sets what awaitReleased answers; every snapshot reports revision 1.
     */
    private class Handle(var released: Boolean = true) : TunnelHandle {
        override fun awaitReleased() = released
        override fun awaitStarted(timeoutMillis: Long) = snapshot(timeoutMillis)
        override fun getId() = "h"
        override fun launch() {}
        override fun live() = true
        override fun retire() {}
        override fun snapshot(timeoutMillis: Long) = NativeTunnelSnapshot("h", 1, "", 1, true, true, true, 0, 0, 0, 0, 0)
    }

    private class Host : TunnelHost {
        var next = Handle()
        var orphan: Handle? = null
        /**
         * Hands out next and prepares a fresh handle, so a handle assigned to next affects only
         * the following reservation.
         */
        override fun reserve(tunnelSpec: NativeTunnelSpec) = next.also { next = Handle() }
        override fun untracked() = orphan
    }

    /**
     * Returns the exception message, or null when the block succeeds.
     */
    private fun code(block: () -> Any?) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun bridgeAdmissionOwnershipAndSpentTickets() {
        val host = Host()
        val bridge = TunnelBridge(host)
        // A later admitEngine supersedes this one, so only the newest admission counts.
        val stale = bridge.admitEngine()
        var admission = bridge.admitEngine()
        assertEquals("vpn_recovery_not_admitted", code { bridge.adoptOrphan("x", stale) })
        assertEquals("vpn_recovery_not_admitted", code { bridge.releaseOrphan(stale) })
        bridge.reserve("c1", spec)
        // There is one owner at a time, whatever the ticket.
        assertEquals("vpn_bridge_owned", code { bridge.reserve("c2", spec) })
        // A ticket stays spent once used, even while its session still owns the bridge.
        assertEquals("vpn_ticket_reused", code { bridge.reserve("c1", spec) })
        // The admission was granted before c1 was reserved, so recovery is refused.
        assertEquals("vpn_recovery_after_use", code { bridge.adoptOrphan("c2", admission) })
        assertEquals("vpn_session_unknown", code { bridge.inspect("c2", 1) })
        // Releasing an unknown ticket returns false.
        assertFalse(bridge.release("c2"))
        assertTrue(bridge.release("c1"))
        assertEquals("vpn_ticket_reused", code { bridge.reserve("c1", spec) })

        bridge.reserve("c3", spec)
        // A retired session refuses inspection but can still be released.
        bridge.retire("c3")
        assertEquals("vpn_session_retired", code { bridge.inspect("c3", 1) })
        assertTrue(bridge.release("c3"))

        // A failed release keeps the owner; recovery may retry.
        host.next = Handle(released = false)
        // This handle's release fails, so c4 keeps ownership and c5 is refused.
        val stuck = bridge.reserve("c4", spec) as Handle
        assertFalse(bridge.releaseDetailed("c4").first)
        assertEquals("vpn_bridge_owned", code { bridge.reserve("c5", spec) })
        admission = bridge.admitEngine()
        // While the stuck owner stays unreleased, adoption yields null and orphan release fails.
        assertNull(bridge.adoptOrphan("c5", admission))
        assertFalse(bridge.releaseOrphan(admission))
        stuck.released = true
        host.orphan = Handle(released = false)
        // Even with the owner released, an untracked handle that does not release keeps the result
        // false.
        assertFalse(bridge.releaseOrphan(admission))
        host.orphan!!.released = true
        assertTrue(bridge.releaseOrphan(admission))
        // A successful release uses up the admission.
        assertEquals("vpn_recovery_spent", code { bridge.releaseOrphan(admission) })

        // Adoption hands the live owner over.
        val live = bridge.reserve("c6", spec)
        admission = bridge.admitEngine()
        // The live owner moves to ticket c7; c6 becomes unknown and the admission is spent.
        assertSame(live, bridge.adoptOrphan("c7", admission))
        assertEquals("vpn_session_unknown", code { bridge.inspect("c6", 1) })
        assertEquals(1L, bridge.inspect("c7", 1).revision)
        assertEquals("vpn_recovery_spent", code { bridge.adoptOrphan("c8", admission) })
        assertTrue(bridge.release("c7"))

        // Only the last 32 tickets stay spent.
        for (i in 0..32) {
            bridge.reserve("t$i", spec)
            assertTrue(bridge.release("t$i"))
        }
        assertEquals("vpn_ticket_reused", code { bridge.reserve("t1", spec) })
        bridge.reserve("t0", spec)
    }

    @Test
    fun foreignVpnLedgerKeepsOurTunnelApart() {
        val ledger = ForeignVpnLedger<String>()
        // A network that shows up unannounced counts as foreign.
        ledger.available("other")
        assertTrue(ledger.foreignActive())
        ledger.lost("other")
        // After ourTunnelOpening, the next network to appear counts as ours; later ones are
        // foreign again.
        ledger.ourTunnelOpening()
        ledger.available("t1")
        assertFalse(ledger.foreignActive())
        ledger.available("x")
        assertTrue(ledger.foreignActive())
        ledger.lost("x")
        ledger.ourTunnelOpening()
        // Several of our tunnels can be tracked at once, here t1 and t2.
        ledger.available("t2")
        assertFalse(ledger.foreignActive())
        ledger.lost("t1")
        ledger.lost("t2")
        // With both of ours lost, the next network is foreign again.
        ledger.available("y")
        assertTrue(ledger.foreignActive())
    }

    @Test
    fun physicalPathReportsOnlyRealChangesOfNonVpnNetworks() {
        val path = PhysicalPath()
        // A link alone reports no change until capabilities arrive; repeating the same
        // capabilities reports nothing.
        assertFalse(path.link("w", "wlan0"))
        assertTrue(path.capabilities("w", false, "1/truetrue"))
        assertFalse(path.capabilities("w", false, "1/truetrue"))
        assertTrue(path.blocked("w", true))
        // The true flag marks a VPN network, which is never reported, not even when it is lost.
        assertFalse(path.capabilities("v", true, "x"))
        assertFalse(path.lost("v"))
        assertTrue(path.lost("w"))
    }

    @Test
    fun sessionCleanupOrderAndRetries() {
        val order = ArrayList<String>()
        fun stage(name: String, ok: Boolean = true): () -> Boolean = { order += name; ok }
        // The fifth argument is the clock; all stages pass here and run in order.
        assertTrue(SessionCleanup(stage("forwarder"), stage("tun"), stage("engine"), stage("config"), { 0L }).run().released)
        assertEquals(listOf("forwarder", "tun", "engine", "config"), order)
        order.clear()
        // After the forwarder fails, tun and config are skipped but engine still runs. Its throw
        // counts as a failure, and each failed stage adds a fail.<name> key next to total.
        val failed = SessionCleanup(stage("forwarder", false), stage("tun"), { error("x") }, stage("config"), { 0L }).run()
        assertFalse(failed.released)
        assertEquals(listOf("forwarder"), order)
        assertEquals(setOf("forwarder", "fail.forwarder", "engine", "fail.engine", "total"), failed.stages.keys)

        val calls = AtomicInteger()
        // The forwarder fails on its first call and passes on its second: one retry, whose stages
        // are keyed retry1.<name>.
        val retried = SessionCleanup({ calls.incrementAndGet() > 1 }, { true }, { true }, { true }, { 0L }).runRetrying(sleep = {})
        assertTrue(retried.released)
        assertEquals(1L, retried.stages["retries"])
        assertTrue("retry1.forwarder" in retried.stages)
        val never = SessionCleanup({ false }, { true }, { true }, { true }, { 0L })
        // A stage that never succeeds stops after 2 retries.
        assertEquals(2L, never.runRetrying(sleep = {}).stages["retries"])
        // When retryable says no, there is no retry and no retries key.
        assertNull(never.runRetrying(retryable = { false }, sleep = {}).stages["retries"])
        var now = 0L
        // Each clock reading moves 1000 ahead, so elapsed time allows only one retry.
        val slow = SessionCleanup({ false }, { true }, { true }, { true }, { now += 1_000; now })
        assertEquals(1L, slow.runRetrying(sleep = {}).stages["retries"])
    }

    @Test
    fun cleanupAttemptsReuseOnlyPendingOrSuccessful() {
        // The factory makes a new future each time current needs one.
        val attempts = CleanupAttempts { CompletableFuture<Boolean>() }
        assertFalse(attempts.released())
        val first = attempts.current()
        // A pending attempt is reused.
        assertSame(first, attempts.current())
        first.complete(false)
        // A false or failed attempt is replaced; a true one is kept, and only then does released
        // report true.
        val second = attempts.current()
        assertNotSame(first, second)
        second.completeExceptionally(IllegalStateException())
        val third = attempts.current()
        assertNotSame(second, third)
        assertFalse(attempts.released())
        third.complete(true)
        assertTrue(attempts.released())
        assertSame(third, attempts.current())
    }

    @Test
    fun stopDiagnosticsBecomeStages() {
        assertEquals(emptyMap<String, Long>(), StopDiagnostics.toStages(" "))
        // Text inside the quotes, such as tcp=99, is not read as a key. Unknown keys like xyz are
        // dropped, and a repeated key keeps its last value, 3.
        assertEquals(mapOf("diag.err" to 4L, "diag.rt" to 7L, "diag.tcp" to 3L), StopDiagnostics.toStages(
            "err=\"TCP handlers still running; UDP session handlers still running tcp=99\" tcp=2 xyz=5 rt=7 tcp=3"))
        // Without err, diag.err is 0.
        assertEquals(mapOf("diag.err" to 0L, "diag.up" to 1L), StopDiagnostics.toStages("up=1"))
        assertEquals(1L, StopDiagnostics.toStages("err=\"cannot deliver\"")["diag.err"])
        // An escaped quote stays inside the quoted value.
        assertEquals(9L, StopDiagnostics.toStages("err=\"other \\\" quoted\"")["diag.err"])
    }

    @Test
    fun tunnelAddressesTakeTheirOwnSlash30() {
        // Reads private static fields of NativeTunnelRuntime by reflection.
        fun field(name: String) = NativeTunnelRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        val current = field("current") as AtomicReference<*>
        fun number(ip: String) = ip.split('.').fold(0) { acc, octet -> (acc shl 8) + octet.toInt() }
        val first = NativeTunnelRuntime.reserve(spec).tunnelIpv4
        // Only one reservation can be current; clearing current frees the slot for the next
        // reserve.
        assertEquals("vpn_runtime_owned", code { NativeTunnelRuntime.reserve(spec) })
        current.set(null)
        val second = NativeTunnelRuntime.reserve(spec).tunnelIpv4
        current.set(null)
        assertTrue(first.startsWith("10.") && second.startsWith("10."))
        // The low two bits are 01, so each address is the first host of its own /30.
        assertEquals(1, number(first) and 3)
        assertEquals(8, (number(second) - number(first)) and 0x00FFFFFF)
        (field("addressSequence") as AtomicInteger).set((1 shl 22) - 1)
        // With the sequence at 2^22−1, one more reservation succeeds; after that every reserve
        // fails with exhausted, and keeps failing.
        NativeTunnelRuntime.reserve(spec)
        current.set(null)
        assertEquals("vpn_address_space_exhausted", code { NativeTunnelRuntime.reserve(spec) })
        assertEquals("vpn_address_space_exhausted", code { NativeTunnelRuntime.reserve(spec) })
    }
}
