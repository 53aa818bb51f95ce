/*
 * Appends the process exits reported by an injected source to a log file in the given directory,
 * recording each exit once. collect reads the newest timestamp already recorded from a marker file
 * and keeps only newer records from the source, sorted oldest first and capped at maxRecords. It
 * appends them as tab-separated lines built by format, then moves the marker forward, and trims
 * the log when it grows past maxBytes. The companion also provides systemSource, which reads this
 * app's exit history from ActivityManager.
 */
package com.elnonix.vpn.core

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream

// Logs why Android ended this process (low memory, crash, ANR, ...) to a small
// persistent file for offline diagnosis.
//
// android.app.ActivityManager.getHistoricalProcessExitReasons (API 30+)
// records the abnormal exits of this app, including kills that never run our
// code at all.
//
// Record-and-continue: never throws, bounded, append-only.
// Entries carry exit metadata only (reason/importance/status/rss/description).
class ExitReasonLog(
    private val directory: File,
    private val source: () -> List<ExitRecord>,
    private val maxRecords: Int = DEFAULT_RECORDS,
    private val maxBytes: Long = MAX_BYTES
) {

    private val file: File
        get() = File(directory, FILE_NAME)

    private val seenFile: File
        get() = File(directory, SEEN_NAME)

    // Timestamp of the newest record already stored; each pass records only
    // newer ones. A missing or corrupt marker reads as 0.
    private fun readSeen(): Long = try {
        if (seenFile.exists()) seenFile.readText(Charsets.UTF_8).trim().toLongOrNull() ?: 0L else 0L
    } catch (_: Throwable) {
        0L
    }

    private fun trim() {
        val lines = file.readLines(Charsets.UTF_8).filter { it.isNotEmpty() }
        val kept = if (lines.size > KEEP_LINES) lines.takeLast(KEEP_LINES) else lines
        file.writeText(kept.joinToString(separator = "\n", postfix = "\n"), Charsets.UTF_8)
    }

    // Returns the number of exit records appended (0 when none new). Never throws.
    fun collect(): Int = try {
        val seen = readSeen()
        // The comparison is strict, so a record whose timestamp equals the marker is skipped.
        // Sorting before take keeps the oldest new records. For example, with seen=100, timestamps
        // 150, 300 and 120, and maxRecords=2, this pass writes 120 and 150. Record 300 is still
        // newer than the marker and is written on the next pass.
        val fresh = source()
            .filter { it.timestamp > seen }
            .sortedBy { it.timestamp }
            .take(maxRecords)
        if (fresh.isEmpty()) {
            0
        } else {
            // Creates the directory so that the first append works in a directory that does not
            // exist yet. The result of the call is ignored.
            directory.mkdirs()
            // The true argument opens the file in append mode, and use closes the stream even when
            // a write throws.
            FileOutputStream(file, true).use { stream ->
                for (record in fresh) {
                    stream.write((format(record) + "\n").toByteArray(Charsets.UTF_8))
                }
            }
            // The marker is written only after the lines are appended. If anything throws before
            // this point, the marker does not advance, so the same records are appended again on
            // the next pass.
            seenFile.writeText(fresh.maxOf { it.timestamp }.toString(), Charsets.UTF_8)
            // The size is checked after the append, so for one pass the file may exceed maxBytes
            // before trim runs.
            if (file.length() > maxBytes) {
                trim()
            }
            fresh.size
        }
    } catch (_: Throwable) {
        // Any failure counts as nothing logged.
        0
    }

    companion object {
        const val FILE_NAME = "exit_reasons.log"
        const val SEEN_NAME = "exit_reasons.seen"
        const val MAX_BYTES = 16 * 1024L
        const val KEEP_LINES = 20
        const val DEFAULT_RECORDS = 5     // one collect() pass records at most this many

        /**
         * Reason codes with no name here become CODE_<n>; for example, 99 becomes "CODE_99".
         */
        fun reasonName(reason: Int): String = when (reason) {
            ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            else -> "CODE_$reason"
        }

        /**
         * As with reasonName, an unknown importance value falls back to CODE_<n>.
         */
        fun importanceName(importance: Int): String = when (importance) {
            RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
            RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "FOREGROUND_SERVICE"
            RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
            RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "PERCEPTIBLE"
            RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
            RunningAppProcessInfo.IMPORTANCE_CACHED -> "CACHED"
            RunningAppProcessInfo.IMPORTANCE_GONE -> "GONE"
            else -> "CODE_$importance"
        }

        /**
         * The output is one line of fields joined by tabs, for example
         * "1700\texit\treason=CRASH\timportance=FOREGROUND\tstatus=0\trss=2048\tdesc=...". A null
         * description is passed to CrashLedger.clean as an empty string.
         */
        fun format(record: ExitRecord): String = listOf(
            record.timestamp.toString(),
            "exit",
            "reason=${reasonName(record.reason)}",
            "importance=${importanceName(record.importance)}",
            "status=${record.status}",
            "rss=${record.rssKb}",
            "desc=${CrashLedger.clean(record.description ?: "", 120)}"
        ).joinToString("\t")

        // Real system source (API 30+). Older releases get an empty source.
        fun systemSource(context: Context, maxRecords: Int = DEFAULT_RECORDS): List<ExitRecord> {
            // getHistoricalProcessExitReasons exists only from API 30 (R), so the release is
            // checked before the call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE)
                as? ActivityManager ?: return emptyList()
            // A null package and pid 0 ask for this app's own exits across all of its processes,
            // at most maxRecords of them.
            return manager.getHistoricalProcessExitReasons(null, 0, maxRecords).map {
                ExitRecord(it.timestamp, it.reason, it.importance, it.status, it.rss, it.description)
            }
        }
    }
}
