/*
 * Serves a Flutter method channel that checks a downloaded APK and hands it to the system
 * installer. `onMethodCall` answers most calls at once on the calling thread. `installApk` and
 * `sha256` go through `offMain` to one background thread, and their values are posted back to the
 * main looper by `runOffMainTask` and `deliverResult`. `prepare` never starts an activity itself:
 * it returns a `Handoff.StartActivity`, which `deliverResult` swaps on the main thread for the map
 * from `startInstaller`. Failures come back as ordinary results shaped by `refuse`, never as
 * channel errors. `attach` must run first, and after `detach` no new file work is accepted.
 */
package com.elnonix.vpn.core

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Canal `com.elnonix.vpn/updates`: проверка и установка скачанного обновления.
 *
 * Все файловые работы идут на одном фоновом потоке, ответ в канал отдаётся
 * на главном.
 */
class UpdateInstallChannel(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * Set by attach and cleared by detach; it is null while nothing is attached.
     */
    private var channel: MethodChannel? = null
    /**
     * One thread runs file tasks one at a time in submission order; newWorkerThread makes it a
     * daemon thread.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        newWorkerThread(r)
    }
    /**
     * Main-looper handler used by runOffMainTask, so replies and installer launches happen on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Что фоновый поток передаёт главному для запуска установщика. */
    interface Handoff {
        // Marker value that prepare returns from the worker; deliverResult replaces it with the
        // map from startInstaller(uri).
        data class StartActivity(val uri: Uri) : Handoff
    }

    /**
     * Registers this object as the handler; it must be called before any call can reach
     * onMethodCall.
     */
    fun attach(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    /**
     * shutdown lets tasks already queued finish, but later execute calls throw
     * RejectedExecutionException, which offMain turns into worker_failed.
     */
    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        // Очередь не ждём: результат некому отдавать.
        worker.shutdown()
    }

    /**
     * Unknown method names get notImplemented; only installApk and sha256 leave the calling
     * thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "installApk" -> {
                // A missing argument gives null, which prepare refuses as path_missing.
                val path = call.argument<String>("path")
                offMain(result) { prepare(path) }
            }
            "sha256" -> {
                val path = call.argument<String>("path")
                offMain(result) { sha256Hex(path) }
            }
            "installStatus" -> result.success(UpdateInstallState.read(appContext))
            "clearInstallStatus" -> {
                UpdateInstallState.clear(appContext)
                result.success(true)
            }
            "installSourceAllowed" ->
                result.success(activity.packageManager.canRequestPackageInstalls())
            "openInstallSourceSettings" -> result.success(openInstallSourceSettings())
            "sdkInt" -> result.success(Build.VERSION.SDK_INT)
            // Свободное место в кэше приложения; -1 — не определено.
            "freeBytes" -> result.success(
                try {
                    // Free bytes on the filesystem that holds cacheDir; any exception here becomes
                    // -1.
                    StatFs(appContext.cacheDir.path).availableBytes
                } catch (e: Exception) {
                    -1L
                },
            )
            "isTelevision" -> result.success(isTelevision())
            else -> result.notImplemented()
        }
    }

    private val appContext: Context
        get() = activity.applicationContext

    /**
     * Used only by installedFacts; archiveFacts gets its flags from archiveSignatureFlags(sdk).
     */
    private val signatureFlags: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }

    /**
     * Builds the facts of the APK on disk from two reads, package info and ArchiveZip; if either
     * yields null, the whole result is null, and that null goes straight to archiveRejection.
     */
    private fun archiveFacts(file: File): ArchiveFacts? {
        val pm = appContext.packageManager
        val sdk = Build.VERSION.SDK_INT
        @Suppress("DEPRECATION")
        val info = pm.getPackageArchiveInfo(file.path, archiveSignatureFlags(sdk))
            ?: return null
        val zip = ArchiveZip.read(file) ?: return null
        // From API 28 the version is longVersionCode; below that the int versionCode is widened,
        // so both facts hold a Long.
        return ArchiveFacts(
            info.packageName,
            if (sdk >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
            info.applicationInfo?.minSdkVersion,
            signerDigests(info),
            zip.nativeLibraries,
            zip.channel,
        )
    }

    /** Раздаёт read-право на [uri] каждому обработчику намерения [intent]. */
    private fun grantToHandlers(intent: Intent, uri: Uri) {
        // If the query fails, no grants are made; startInstaller still tries startActivity with
        // the flags on the intent.
        val handlers = try {
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        } catch (_: Exception) {
            return
        }
        for (h in handlers) {
            try {
                // Grants read access to each matching package in turn, on top of the grant flag
                // carried by the intent.
                activity.grantUriPermission(h.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {
                // Отказ одному обработчику не мешает остальным.
            }
        }
    }

    /** Канал установленной сборки из её ассета; null, если прочитать не вышло. */
    private fun installedChannel(): String? = try {
        // Reads the marker asset in full and passes the bytes to ArchiveZip.channelOf; a missing
        // asset or any other exception gives null.
        appContext.assets.open(CHANNEL_MARKER_ASSET).use { ArchiveZip.channelOf(it.readBytes()) }
    } catch (_: Exception) {
        null
    }

    private fun isTelevision(): Boolean {
        val pm = activity.packageManager
        // The leanback feature settles it; otherwise the current UI mode type decides, and a null
        // UiModeManager gives false.
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** Файл должен лежать внутри кэша приложения (после канонизации пути). */
    private fun owned(file: File): Boolean =
        file.canonicalPath.startsWith(appContext.cacheDir.canonicalPath + File.separator)

    /**
     * Exceptions from getPackageInfo are not caught here; in prepare they become facts_unreadable.
     */
    private fun installedFacts(): InstalledFacts {
        val pm = appContext.packageManager
        val info = pm.getPackageInfo(appContext.packageName, signatureFlags)
        val sdk = Build.VERSION.SDK_INT
        return InstalledFacts(
            appContext.packageName,
            if (sdk >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
            sdk,
            signerDigests(info),
            Build.SUPPORTED_ABIS.toList(),
            installedChannel(),
        )
    }

    /**
     * If execute throws (for example after detach), the refusal is sent at once on the calling
     * thread.
     */
    private fun offMain(result: MethodChannel.Result, action: () -> Any?) {
        try {
            worker.execute {
                runOffMainTask(action, this, result)
            }
        } catch (e: Exception) {
            result.success(
                refuse("worker_failed", "не удалось обработать файл обновления: ${e.javaClass.simpleName}"),
            )
        }
    }

    /**
     * Tries the intents in InstallSourceSettings.ORDER and returns the first step that started.
     * ActivityNotFoundException and SecurityException move on to the next step, while other
     * exceptions reach the caller. Unknown steps open the general settings, and NONE means every
     * step failed.
     */
    private fun openInstallSourceSettings(): String {
        val uri = Uri.parse("package:" + activity.packageName)
        for (step in InstallSourceSettings.ORDER) {
            val intent = when (step) {
                InstallSourceSettings.APP -> Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                InstallSourceSettings.LIST -> Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                InstallSourceSettings.SECURITY -> Intent(Settings.ACTION_SECURITY_SETTINGS)
                InstallSourceSettings.DETAILS -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                else -> Intent(Settings.ACTION_SETTINGS)
            }
            try {
                activity.startActivity(intent)
                return step
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        return InstallSourceSettings.NONE
    }

    /**
     * Checks run in a fixed order: path, file, ownership, archive against installed app, deferral.
     * The result is a refusal map, the session success map, or a Handoff for the main thread.
     */
    fun prepare(path: String?): Any {
        if (path.isNullOrEmpty()) {
            return refuse("path_missing", "путь к файлу не задан")
        }
        val file = File(path)
        if (!file.isFile) {
            return refuse("file_missing", "файл обновления не найден")
        }
        // The canonical path resolves ".." and symlinks, and the separator keeps a sibling such as
        // ".../cache2/a.apk" or the cache directory itself from matching ".../cache".
        if (!owned(file)) {
            return refuse("path_foreign", "файл лежит вне каталогов приложения")
        }
        // Any exception from either facts read becomes facts_unreadable, with only the exception
        // class name in the reason.
        val rejection = try {
            archiveRejection(archiveFacts(file), installedFacts())
        } catch (e: Exception) {
            ArchiveRejection("facts_unreadable", "не удалось прочитать пакет обновления: ${e.javaClass.simpleName}")
        }
        if (rejection != null) {
            return refuse(rejection.code, rejection.reason)
        }
        // Deferral depends on UpdateInstallState.foreground and on whether an orphan exists and
        // NativeTunnelRuntime reports it live.
        val orphan = NativeTunnelRuntime.orphan()
        if (UpdateInstallSession.mustWaitForPerson(
                UpdateInstallState.foreground,
                orphan != null && NativeTunnelRuntime.isLive(orphan),
            )
        ) {
            return refuse(
                UpdateInstallSession.DEFERRED,
                "приложение ушло с экрана при поднятом VPN: установка подождёт возвращения",
            )
        }
        // Stored state is cleared only after every check has passed, so a refusal above leaves the
        // previous state readable through installStatus.
        UpdateInstallState.clear(appContext)
        // In session mode a null failure means success. A failure while foreground falls through
        // to the intent path; other modes go straight there.
        if (UpdateInstallSession.modeForSdk(Build.VERSION.SDK_INT) == "session") {
            val failure = UpdateInstallSession.commit(appContext, file)
            if (failure == null) {
                return mapOf("ok" to true, "mode" to "session")
            }
            // Сессия не прошла: на экране — пробуем системный установщик.
            if (!UpdateInstallState.foreground) {
                return refuse("session_failed", failure)
            }
        }
        return try {
            // getUriForFile throws IllegalArgumentException if the file is outside the provider's
            // configured paths; that ends as installer_refused.
            val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".updates", file)
            // Returned rather than launched because this code runs on the worker thread.
            Handoff.StartActivity(uri)
        } catch (e: Exception) {
            refuse("installer_refused", "система не приняла файл: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Same three checks as prepare, then a streaming hash. Read errors propagate to
     * runOffMainTask, which reports worker_failed.
     */
    fun sha256Hex(path: String?): Any? {
        if (path.isNullOrEmpty()) {
            return refuse("path_missing", "путь к файлу не задан")
        }
        val file = File(path)
        if (!file.isFile) {
            return refuse("file_missing", "файл обновления не найден")
        }
        if (!owned(file)) {
            return refuse("path_foreign", "файл лежит вне каталогов приложения")
        }
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte digest.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 каждого сертификата подписи пакета в hex. */
    private fun signerDigests(info: PackageInfo): Set<String> {
        // From API 28 signingInfo is used: with several signers their current certificates,
        // otherwise the signing certificate history. Older releases use signatures, and a null
        // array gives an empty set.
        val signingInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
        val signers = (
            if (signingInfo != null) {
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION") info.signatures
            }
            ) ?: return emptySet()
        // One digest object is reused for every certificate; reset clears state before each one,
        // and equal certificates collapse into one set entry.
        val md = MessageDigest.getInstance("SHA-256")
        return signers.map { signature ->
            md.reset()
            md.digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Runs on the main thread from deliverResult. It tries ACTION_VIEW, then INSTALL_PACKAGE, and
     * returns on the first startActivity that does not throw; a refusal names the last exception's
     * class.
     */
    private fun startInstaller(uri: Uri): Map<String, Any> {
        var failure: Exception? = null
        for (action in INSTALLER_ACTIONS) {
            val intent = Intent(action).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The URI is also put into clipData, so the read grant flag covers it there too.
                clipData = ClipData.newRawUri("", uri)
            }
            grantToHandlers(intent, uri)
            try {
                activity.startActivity(intent)
                return mapOf("ok" to true, "mode" to "intent")
            } catch (e: Exception) {
                failure = e
            }
        }
        return refuse(
            "installer_refused",
            "система не приняла файл: ${failure?.javaClass?.simpleName ?: "unknown"}",
        )
    }

    /**
     * Refusals are successful channel results with ok=false, so the Dart side reads code and
     * reason instead of catching errors.
     */
    private fun refuse(code: String, reason: String): Map<String, Any> =
        mapOf("ok" to false, "code" to code, "reason" to reason)

    companion object {
        const val CHANNEL = "com.elnonix.vpn/updates"

        private const val APK_MIME = "application/vnd.android.package-archive"

        /** Действия, которыми по очереди пробуем открыть системный установщик. */
        private val INSTALLER_ACTIONS =
            listOf(Intent.ACTION_VIEW, "android.intent.action.INSTALL_PACKAGE")

        @JvmStatic
        fun newWorkerThread(r: Runnable): Thread =
            Thread(r, "freenet-update").apply { isDaemon = true }

        // Catches Exception (not Error) from the action, turns it into worker_failed, and posts
        // delivery to the channel's main handler.
        @JvmStatic
        fun runOffMainTask(action: () -> Any?, channel: UpdateInstallChannel, result: MethodChannel.Result) {
            val value = try {
                action()
            } catch (e: Exception) {
                channel.refuse("worker_failed", "не удалось обработать файл обновления: ${e.javaClass.simpleName}")
            }
            channel.main.post {
                deliverResult(result, value, channel)
            }
        }

        // Any exception thrown while replying is swallowed, so the posted Runnable cannot crash
        // the main thread.
        @JvmStatic
        fun deliverResult(result: MethodChannel.Result, value: Any?, channel: UpdateInstallChannel) {
            try {
                result.success(if (value is Handoff.StartActivity) channel.startInstaller(value.uri) else value)
            } catch (_: Exception) {
            }
        }
    }
}
