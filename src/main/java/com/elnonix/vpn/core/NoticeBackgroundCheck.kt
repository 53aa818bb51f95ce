package com.elnonix.vpn.core

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * One complete, bounded background status-endpoint check: every step honours one shared
 * deadline ([deadlineMs] from the start of the check) and the body is consumed through
 * [readBounded] under [bodyLimit] bytes.
 *
 * Every failure maps to [CheckResult.RETRY] except an explicit HTTP 401/403 ([CheckResult.RETIRED])
 * and a body the rules reject ([CheckResult.INVALID]).
 */
internal class NoticeBackgroundCheck(
    private val ledger: NoticeLedger,
    private val transport: StatusTransport,
    private val clock: () -> Long = System::currentTimeMillis,
    private val deadlineMs: Long = DEADLINE_MS,
    private val bodyLimit: Int = BODY_LIMIT,
) {
    fun run(): CheckResult {
        val session = ledger.session()
        // With no session the scheduled check is cancelled and the result is RETIRED, not RETRY.
        if (session == null) {
            ledger.cancelCheckIfNoSession()
            return CheckResult.RETIRED
        }
        // Identifies the session this check runs for; retirement and commit only apply to it.
        val subject = session.fingerprint()
        // One deadline covers opening and reading; readBounded receives this same value rather
        // than a fresh budget.
        val deadline = clock() + deadlineMs
        val response = try {
            transport.open(session, deadline)
        } catch (_: IOException) {
            return CheckResult.RETRY
        } catch (_: RuntimeException) {
            return CheckResult.RETRY
        }
        val body = try {
            when (response.code) {
                // 401/403 → RETIRED and no status body is consumed.
                401, 403 -> {
                    try {
                        ledger.retireIfSession(subject)
                    } catch (_: Exception) {
                        return CheckResult.RETRY
                    }
                    return CheckResult.RETIRED
                }

                200 -> readBounded(response.body, bodyLimit, deadline, clock)
                    ?: return CheckResult.RETRY // over-limit or deadline consumed: no parse, no store

                else -> return CheckResult.RETRY
            }
        } finally {
            // Runs on every branch, including the early returns; a failing close must not replace
            // the result already chosen.
            try {
                response.close()
            } catch (_: Throwable) {
            }
        }
        // Decoded only after the response is closed; an unparseable status gives INVALID and
        // nothing is committed.
        val snapshot = NoticeRules.snapshotOfStatus(body.toString(Charsets.UTF_8))
            ?: return CheckResult.INVALID
        // A null commit is reported as RETIRED, the same as a missing session; a failed write is RETRY.
        try {
            ledger.commitFor(subject, snapshot) ?: return CheckResult.RETIRED
        } catch (_: Exception) {
            return CheckResult.RETRY
        }
        return CheckResult.ACTIVE
    }

    companion object {
        /** Fixed 256 KiB bound on the consumed response body. */
        const val BODY_LIMIT = 256 * 1024
        /** The deadline for one whole check, from opening the request to reading the body. */
        const val DEADLINE_MS = 8_000L
        private const val CHUNK = 8 * 1024

        /**
         * Consumes [stream] until EOF, returning the bytes, or null when the body would exceed
         * [limit] bytes, the [deadline] passed or reading failed. The deadline is re-checked before
         * every read and again after EOF; it bounds elapsed time only at block boundaries.
         */
        fun readBounded(
            stream: InputStream,
            limit: Int,
            deadline: Long,
            clock: () -> Long,
        ): ByteArray? {
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(CHUNK)
            try {
                while (true) {
                    if (clock() > deadline) return null
                    val n = stream.read(chunk)
                    if (n < 0) break
                    // Checked before writing, so exactly limit bytes (262144 by default) passes
                    // and out never exceeds limit.
                    if (out.size() + n > limit) return null
                    out.write(chunk, 0, n)
                }
            } catch (_: IOException) {
                return null
            }
            // A last read that returns after the deadline still fails the whole body.
            if (clock() > deadline) return null
            return out.toByteArray()
        }
    }
}

/**
 * The one-shot on-device check, built fresh per call over the application's ledger and an
 * HTTPS status transport.
 */
fun runNoticeCheckOnDevice(context: Context): CheckResult {
    // The ledger and transport get the application context, not the caller's context.
    val app = context.applicationContext
    val ledger = NoticeLedgers.of(app)
    val transport = HttpsStatusTransport(app)
    return NoticeBackgroundCheck(ledger, transport).run()
}
