/*
 * Drives a NoticeLedger in a temporary folder with a fake that records effects, a sealer that only
 * reverses bytes, a clock fixed at 0 and a random source that counts 1, 2, 3, so each arm gets the
 * next generation. Every side effect lands in done as text. The tests clear done just before the
 * step of interest and then compare the whole list.
 */
package com.elnonix.vpn.core

import com.elnonix.vpn.core.CheckResult.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class NoticeLedgerTest {
    @get:Rule val dir = TemporaryFolder()
    private val done = ArrayList<String>()
    private val effects = object : NoticeEffects {
        override fun cancelCheck() { done += "cancelCheck" }
        override fun cancelReminders() { done += "cancelReminders" }
        override fun post(accountEvent: AccountEvent) { done += "post ${accountEvent.id}" }
        override fun scheduleCheck() { done += "scheduleCheck" }
        override fun scheduleReminder(reminder: Reminder) { done += "remind ${reminder.id}" }
    }
    private val sealer = object : NoticeSealer {
        override fun seal(data: ByteArray) = data.reversedArray()
        override fun open(data: ByteArray) = data.reversedArray()
    }
    private var generation = 0L
    /**
     * Lazy, so the ledger is built only after the TemporaryFolder rule has created dir.root.
     */
    private val ledger by lazy { NoticeLedger(dir.root, sealer, effects, clock = { 0L }, random = { ++generation }) }
    private val snap = AccountSnapshot("paid", true, "10.02.2027", 30, 1, 0, 0, 0)
    private val state get() = File(dir.root, NoticeLedger.STATE_FILE)

    @Test
    fun fingerprintGuardsCommitAndRetire() {
        ledger.arm(42, "sid=a")
        val fp = ledger.session()!!.fingerprint()
        // Each candidate differs from the armed session in one field only: uid, generation or
        // cookie digest. Each must be refused by both commit and retire.
        for (other in listOf(fp.copy(uid = 43), fp.copy(generation = 2), fp.copy(cookieDigest = NoticeSession.sha256Hex("sid=b")))) {
            assertNull(ledger.commitFor(other, snap))
            assertFalse(ledger.retireIfSession(other))
        }
        // Neither the arm nor the refused commits have created the state file.
        assertFalse(state.exists())
        assertEquals(1L, ledger.commitFor(fp, snap)!!.revision)
        assertEquals(snap, ledger.snapshotOf(42))
        // A new arm, a new generation.
        ledger.arm(42, "sid=a")
        // The old fingerprint names generation 1, while the fresh arm has generation 2, so
        // retiring with it fails.
        assertFalse(ledger.retireIfSession(fp))
        done.clear()
        assertTrue(ledger.retireIfSession(ledger.session()!!.fingerprint()))
        assertNull(ledger.session())
        // Retiring cancels the periodic check and then all reminders, in that order.
        assertEquals(listOf("cancelCheck", "cancelReminders"), done)
        assertNull(ledger.commitFor(fp, snap))
    }

    @Test
    fun revisionsEventsAndRestore() {
        assertFalse(ledger.restoreReminders())
        // The first commit has no earlier snapshot, so it yields no events and takes revision 1.
        assertEquals(CommitResult(emptyList(), 1), ledger.commit(42, snap))
        done.clear()
        val next = ledger.commit(42, snap.copy(referralCount = 2))
        assertEquals(2L, next.revision)
        // Raising referralCount from 1 to 2 posts event 7301. The reminders are then replaced: all
        // are cancelled, then one is set per id from 7201 to 7203.
        assertEquals(listOf("post 7301", "cancelReminders", "remind 7201", "remind 7202", "remind 7203"), done)
        // The revision is shared across uids, so a commit for uid 7 still advances it to 3.
        assertEquals(3L, ledger.commit(7, snap).revision)
        assertEquals(3L, ledger.revision())
        // The same JSON is refused for uid 0 and accepted for uid 42.
        assertNull(ledger.commitSnapshotJson(0, NoticeJson.write(snap.toJson())))
        assertNotNull(ledger.commitSnapshotJson(42, NoticeJson.write(snap.toJson())))
        // A broken shelf starts over.
        state.writeText("{\"revision\":9,")
        assertEquals(CommitResult(emptyList(), 1), ledger.commit(42, snap.copy(referralCount = 5)))
        ledger.arm(43, "sid=a")
        // Restoring needs a stored snapshot for the armed uid, and 43 has none.
        assertFalse(ledger.restoreReminders())
        ledger.arm(42, "sid=a")
        done.clear()
        assertTrue(ledger.restoreReminders())
        assertEquals(listOf("cancelReminders", "remind 7201", "remind 7202", "remind 7203"), done)
    }

    @Test
    fun backgroundCheck() {
        var t = 0L
        var step = 0L
        var closed = 0
        val ok = """{"plan":"paid","active":true,"days_left":30,"end_date":"10.02.2027","referral_count":1}"""
        fun check(code: Int, body: String = ok, limit: Int = 1000, onOpen: () -> Unit = {}) = NoticeBackgroundCheck(ledger,
            { _, _ -> onOpen(); if (code < 0) throw IOException(); StatusResponse(code, body.byteInputStream()) { closed++ } },
            { t += step; t }, 100, limit).run()
        // With no session armed, the check retires at once and cancels its job without opening a
        // request.
        assertEquals(RETIRED, check(200))
        assertEquals("cancelCheck", done.last())
        ledger.arm(42, "sid=a")
        assertEquals(RETIRED, check(401))
        assertNull(ledger.session())
        ledger.arm(42, "sid=a")
        // A negative code makes the fake opener throw IOException, which is reported as RETRY.
        assertEquals(RETRY, check(-1))
        assertEquals(RETRY, check(500))
        // A body one byte over the limit is refused and retried. A limit equal to the body length
        // is accepted later, so the limit is inclusive.
        assertEquals(RETRY, check(200, limit = ok.length - 1))
        step = 60
        // With the clock advancing 60 per reading against the 100 given to the check, the same
        // good reply now yields RETRY.
        assertEquals(RETRY, check(200))
        step = 0
        // "{}" is well-formed JSON that lacks every field, which gives INVALID rather than RETRY.
        assertEquals(INVALID, check(200, "{}"))
        // The session changed meanwhile.
        assertEquals(RETIRED, check(200) { ledger.arm(42, "sid=b") })
        assertEquals("sid=b", ledger.session()!!.cookie)
        assertNull(ledger.snapshotOf(42))
        assertEquals(ACTIVE, check(200, limit = ok.length))
        assertEquals(snap, ledger.snapshotOf(42))
        // Seven calls produced a response and every one was closed. The first check, which had no
        // session, and the throwing one never received a response.
        assertEquals(7, closed)
    }
}
