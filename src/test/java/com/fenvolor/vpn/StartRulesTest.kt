/*
 * Checks the behaviour of core pieces that the start relies on. The tests cover CrashLedger's line
 * format, text cleaning, root-cause search and trimming, ExitReasonLog's batches, seen marker and
 * names, DeepLinkChannel holding a link until Dart asks for it, and SecretStore refusing damaged
 * data. Calls are answered through Dart.Reply on a plain DartExecutor, and the tests assert only
 * on returned values and written files.
 */
package com.fenvolor.vpn

import android.content.Intent
import android.net.Uri
import com.elnonix.vpn.core.CrashLedger
import com.elnonix.vpn.core.DeepLinkChannel
import com.elnonix.vpn.core.ExitReasonLog
import com.elnonix.vpn.core.ExitRecord
import com.elnonix.vpn.core.SecretStore
import com.fenvolor.vpn.host.HostKeyStore
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.file.Files

/** The rules the start's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary directory.
     */
    private val dir: File = Files.createTempDirectory("rules").toFile()
    private val messenger = DartExecutor()

    /**
     * The reply is read straight after dispatch, so handlers must answer during the call.
     */
    private fun call(channel: String, method: String, arguments: Any? = null) =
        Dart.Reply().also { messenger.dartCall(channel, method, arguments, it) }

    @Test
    fun crashLedgerFormatCleanRootCauseAndTrim() {
        val fields = CrashLedger.format(42, "\tui\u0001main ", RuntimeException("a\tb\n c", IOException("io"))).split("\t")
        assertEquals(listOf("42", "jvm", "thread=ui main", "type=java.lang.RuntimeException", "msg=a b c"), fields.take(5))
        assertTrue(fields[5].startsWith("at=com.fenvolor.vpn.StartRulesTest.crashLedgerFormatCleanRootCauseAndTrim@"))
        assertEquals("cause=java.io.IOException", fields[6])
        assertTrue(fields[7].startsWith("cause_at=com.fenvolor.vpn.StartRulesTest."))
        // Without a cause, the cause and cause_at fields are left out, giving 6 fields.
        assertEquals(6, CrashLedger.format(1, "t", Error()).split("\t").size)
        // Cuts to the given length and appends an ellipsis.
        assertEquals("ab…", CrashLedger.clean("ab cd", 2))
        // Counts code points, so a surrogate pair is never split: three emoji are cut to two.
        assertEquals("\uD83D\uDE00\uD83D\uDE00…", CrashLedger.clean("\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", 2))
        // The outermost throwable is "15" and each wraps the next lower one down to "0". rootCause
        // stops at "5", ten causes down.
        val chain = (1..15).fold(Throwable("0")) { inner, n -> Throwable("$n", inner) }
        assertEquals("5", CrashLedger.rootCause(chain).message)
        // Starts with no default handler, so the ledger's handler is the only one.
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashLedger(dir).install()
        Thread({ throw Error("alone") }, "t").apply { start(); join() }
        assertEquals(1, File(dir, CrashLedger.FILE_NAME).readLines().size)
        // The clock is fixed and maxBytes is 1, so every write trims. Of 30 records only the
        // newest 20 remain, n10 to n29.
        val ledger = CrashLedger(dir, { 7L }, maxBytes = 1)
        repeat(30) { ledger.record(Thread.currentThread(), Error("n$it")) }
        val lines = File(dir, CrashLedger.FILE_NAME).readLines()
        assertEquals(listOf(20, "msg=n10", "msg=n29"), listOf(lines.size, lines.first().split("\t")[4], lines.last().split("\t")[4]))
    }

    @Test
    fun exitReasonLogSeenMarkerBatchTrimAndNames() {
        // Thirty records, newest first, with timestamps 30 down to 1. collect takes the oldest
        // unseen five per call and stores the newest of them, 5, as the seen marker.
        val records = (30L downTo 1L).map { ExitRecord(it, 4, 100, 1, 64, null) }
        val log = ExitReasonLog(dir, { records }, maxBytes = 1)
        assertEquals(5, log.collect())
        assertEquals("5", File(dir, ExitReasonLog.SEEN_NAME).readText())
        // Five more batches cover 6 to 30; then nothing new remains, so the count is 0.
        assertEquals(listOf(5, 5, 5, 5, 5, 0), List(6) { log.collect() })
        val lines = File(dir, ExitReasonLog.FILE_NAME).readLines()
        assertEquals(listOf(20, "11", "30"), listOf(lines.size, lines.first().substringBefore("\t"), lines.last().substringBefore("\t")))
        // Reason 4 renders as CRASH and importance 100 as FOREGROUND; a null description leaves
        // desc= empty.
        assertEquals("30\texit\treason=CRASH\timportance=FOREGROUND\tstatus=1\trss=64\tdesc=", lines.last())
        // Codes without a name render as CODE_n.
        assertEquals(listOf("UNKNOWN", "PACKAGE_UPDATED", "CODE_17"), listOf(0, 16, 17).map(ExitReasonLog::reasonName))
        assertEquals(listOf("FOREGROUND_SERVICE", "GONE", "CODE_150"), listOf(125, 1000, 150).map(ExitReasonLog::importanceName))
    }

    @Test
    fun deepLinkHeldBeforeDartIsReadyAndDeliveredOnce() {
        val pushed = ArrayList<Any?>()
        messenger.setDartListener { _, call, _ -> pushed += call.arguments }
        val links = DeepLinkChannel()
        fun view(link: String) = links.offer(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Offered before Dart is attached, this link is held.
        view("freenetvpn://app?a")
        links.attach(messenger)
        view("freenetvpn://app?b")
        // A later held link replaces the earlier one, and initialLink hands it over once.
        assertEquals("freenetvpn://app?b", call(DeepLinkChannel.CHANNEL, "initialLink").value)
        view("freenetvpn://app?c")
        // Once initialLink has been read, new links are pushed instead, so nothing is held.
        assertNull(call(DeepLinkChannel.CHANNEL, "initialLink").value)
        links.detach()
        links.attach(messenger)
        // After detach and attach, links are held again until the next initialLink.
        view("freenetvpn://app?d")
        assertEquals(listOf<Any?>("freenetvpn://app?c"), pushed)
        assertEquals("freenetvpn://app?d", call(DeepLinkChannel.CHANNEL, "initialLink").value)
    }

    @Test
    fun secretStoreRejectsShortForeignAlteredAndForeignKeyData() {
        // Each install starts with a fresh key.
        HostKeyStore.install()
        val sealed = SecretStore.seal(byteArrayOf(1, 2, 3, 4, 5))
        // A 5-byte secret seals to 34 bytes.
        assertEquals(34, sealed.size)
        // Truncated, first-byte-altered and body-altered data all open to null rather than
        // throwing.
        assertNull(SecretStore.open(sealed.copyOf(13)))
        assertNull(SecretStore.open(sealed.copyOf().also { it[0] = 2 }))
        assertNull(SecretStore.open(sealed.copyOf().also { it[5] = (it[5] + 1).toByte() }))
        // The new key cannot open data sealed under the old one.
        HostKeyStore.install()
        assertNull(SecretStore.open(sealed))
    }
}
