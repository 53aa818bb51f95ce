package com.elnonix.vpn.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * PackageInstaller session mechanics for in-app self-update.
 *
 * The commit result arrives at [UpdateInstallReceiver] through the
 * [ACTION_STATUS] broadcast.
 */
object UpdateInstallSession {

    /**
     * Must match both the callback Intent built in commitInto and the action check in
     * UpdateInstallReceiver.
     */
    const val ACTION_STATUS = "com.elnonix.vpn.UPDATE_INSTALL_STATUS"
    const val NOTICE_CONFIRM_ID = 7222
    const val NOTICE_FAILED_ID = 7220
    const val NOTICE_REPLACED_ID = 7221

    // -- pure policy (unit-tested without a device) ----------------------------

    /** Which commit flow this SDK uses. */
    fun modeForSdk(sdkInt: Int): String =
        if (sdkInt >= Build.VERSION_CODES.S) "session" else "intent"

    /** Whether the commit has to wait for the person: only when not in the
     *  [foreground] and [tunnelLive] is set.
     */
    fun mustWaitForPerson(foreground: Boolean, tunnelLive: Boolean): Boolean =
        !foreground && tunnelLive

    /** One concrete sentence per status code, RU-only. */
    fun failureText(status: Int, vendorMessage: String?): String {
        val base = when (status) {
            PackageInstaller.STATUS_FAILURE_BLOCKED ->
                "установку заблокировала система"
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "пакет конфликтует с установленным"
            PackageInstaller.STATUS_FAILURE_INVALID ->
                "файл обновления повреждён"
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                "не хватает места на устройстве"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                "пакет не подходит этому устройству"
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                "установка отменена"
            else -> "система не установила обновление"
        }
        // For example, STORAGE with message "x" gives "не хватает места на устройстве (x)". A null
        // or blank message gives only the base sentence.
        return if (vendorMessage.isNullOrBlank()) base else "$base ($vendorMessage)"
    }

    const val DEFERRED = "deferred"

    // -- stale-session hygiene -------------------------------------------------

    /** Abandon every previous session of ours before a new commit. */
    private fun abandonStale(installer: PackageInstaller) {
        // If the session list cannot be read, nothing is abandoned and the commit still goes
        // ahead.
        val sessions = try {
            installer.mySessions
        } catch (_: Exception) {
            return
        }
        for (session in sessions) {
            try {
                // Each abandon is tried separately, so one failing session does not stop the rest.
                installer.abandonSession(session.sessionId)
            } catch (_: Exception) {
                // Best-effort.
            }
        }
    }

    // -- commit ---------------------------------------------------------------

    /**
     * Copy [file] into a new install session for `context.packageName` and
     * commit it with the ACTION_STATUS broadcast armed. Returns null when the
     * commit is in flight; a human-readable error string means the session
     * could not be set up. A session created before the failure is abandoned.
     */
    fun commit(context: Context, file: File): String? {
        val installer = context.packageManager.packageInstaller
        abandonStale(installer)
        // Carries the new session id out of the lambda so the catch branch
        // can abandon exactly this one.
        var createdSessionId = -1
        return try {
            commitInto(context, installer, file) { s -> createdSessionId = s }
            null
        } catch (e: Exception) {
            if (createdSessionId >= 0) {
                try {
                    installer.abandonSession(createdSessionId)
                } catch (_: Exception) {
                    // Ignored: best-effort.
                }
            }
            "сессия установки не открылась: ${e.javaClass.simpleName}"
        }
    }

    /**
     * The session-open dance, isolated so [commit] reads as: let the lambda
     * mark the id, then do the actual session I/O. Marks the id through
     * [storeSessionId] before any I/O.
     */
    @Throws(IOException::class)
    private fun commitInto(
        context: Context,
        installer: PackageInstaller,
        apkFile: File,
        storeSessionId: (Int) -> Unit,
    ) {
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Ties the session to this app's own package name.
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Session setting that only exists on API 31+.
            SessionCompat.skipUserAction(params)
        }
        params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        // The declared size is the same length passed to openWrite below, so the session expects
        // exactly the file's bytes.
        params.setSize(apkFile.length())
        val sessionId = installer.createSession(params)
        // The id is stored before openSession, so a failure while opening, writing or committing
        // still lets commit() abandon this session.
        storeSessionId(sessionId)
        val session = installer.openSession(sessionId)
        session.use {
            session.openWrite(
                "update.apk", 0, apkFile.length(),
            ).use { out: OutputStream ->
                apkFile.inputStream().use { inp -> inp.copyTo(out, 1 shl 20) }
                // Flushes the written bytes to disk before the stream closes and the session is
                // committed.
                session.fsync(out)
            }
            val callback = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(ACTION_STATUS)
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer fill in EXTRA_STATUS and the other extras the
            // receiver reads.
            val sender = PendingIntent.getBroadcast(
                context, sessionId, callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            ).intentSender
            session.commit(sender)
        }
    }

    // -- delete policy --------------------------------------------------------

    const val DOWNLOAD_DIR_PREFIX = "freenet_update_"

    /** Delete every `freenet_update_*` directory under [cacheDir].
     *  Returns the number of directories fully removed. Best-effort: errors
     *  are swallowed.
     */
    fun purgeDownloads(cacheDir: File): Int {
        var removed = 0
        try {
            // listFiles() returns null when cacheDir is missing or unreadable, and the result is
            // then 0.
            val entries = cacheDir.listFiles()
            if (entries != null) {
                for (entry in entries) {
                    // Only directories count; a plain file with the prefix is kept.
                    if (!entry.isDirectory || !entry.name.startsWith(DOWNLOAD_DIR_PREFIX)) continue
                    // A directory that is only partly deleted is not counted.
                    if (entry.deleteRecursively()) removed++
                }
            }
        } catch (_: Exception) {
            // Best-effort.
        }
        return removed
    }
}
