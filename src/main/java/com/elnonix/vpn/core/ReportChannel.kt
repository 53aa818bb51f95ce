/*
 * Serves a Flutter method channel for problem reports: it picks photos through the system document
 * picker and re-encodes them as capped JPEG files in the app cache, gathers a snapshot of the
 * device and network, and sends HTTPS requests over a non-VPN network through a client that trusts
 * only bundled roots. Calls arrive on the main thread in onMethodCall. Slow work runs on the
 * single io executor, and every reply is posted back through the main handler. A pick is split in
 * two: pickImages parks the Result in pendingPick, then the host must forward onActivityResult so
 * finishPick can shrink the photos and reply.
 */
package com.elnonix.vpn.core

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.Proxy
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

import kotlin.math.max

/**
 * `com.elnonix.vpn/report` — photo reports without bundled media libraries.
 *
 * The app shrinks picked photos to ≤ [MAX_SIDE] px JPEG (≤ [MAX_BYTES]) and
 * hands the file path back to Dart.
 *
 * Photo picking goes through one-shot `ACTION_OPEN_DOCUMENT`. Where there is
 * no usable picker (e.g. Android TV), `pickImages` reports `unsupported`.
 *
 * Picked and shrunk images live in a private cache dir and are deleted on the
 * `discardCache` call; [sweepStaleShots] removes anything older than 24 h.
 */
class ReportChannel(context: Context) : MethodChannel.MethodCallHandler {
    /**
     * The application context is kept so that the only Activity reference is the one set by
     * attachActivity.
     */
    private val context = context.applicationContext
    /**
     * Flutter Result replies must be delivered on the platform thread, so every io task posts its
     * reply here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the sweep, the shrinks, the environment reads and the discards one at a
     * time, in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        newIoThread(r)
    }

    private var channel: MethodChannel? = null
    /**
     * Both fields are volatile because they are written from host lifecycle callbacks. The
     * detached flag is also read when direct outcomes are posted.
     */
    @Volatile private var activity: Activity? = null
    @Volatile private var detached = false

    /** The one in-flight picker result; a second pick while one is pending is refused. */
    private var pendingPick: MethodChannel.Result? = null
    /**
     * The selection cap is saved next to pendingPick because the picker's result intent does not
     * carry it back.
     */
    private var pendingMax = 1

    /**
     * Clears the handler on any earlier channel before registering, so only the newest channel
     * routes to this instance.
     */
    fun attach(messenger: BinaryMessenger) {
        detached = false
        channel?.setMethodCallHandler(null)
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
        // Stale-shot cleanup runs off the main thread.
        if (!io.isShutdown) io.execute { sweepStaleShots() }
    }

    fun attachActivity(host: Activity) {
        activity = host
    }

    /**
     * The identity check means a late detach from an old Activity cannot clear a newer one.
     */
    fun detachActivity(host: Activity) {
        if (activity === host) activity = null
    }

    /**
     * The detached flag is set first so that direct outcomes still in flight are dropped. shutdown
     * lets queued tasks finish but rejects new ones, and runIo turns that rejection into each
     * call's detached reply.
     */
    fun detach() {
        detached = true
        channel?.setMethodCallHandler(null)
        channel = null
        directHttp?.close()
        directHttp = null
        io.shutdown()
    }

    /**
     * Routes the picker result. Returns `true` once the request code is ours
     * so other handlers ignore it.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any other request code returns false so that other handlers can claim it.
        if (requestCode != REQUEST_PICK) return false
        // A result with no parked Result is still consumed, and nobody is answered.
        val result = pendingPick ?: return true
        val max = pendingMax
        // Cleared before the shrink starts, so a new pickImages is accepted while this batch is
        // still being processed.
        pendingPick = null
        // A cancelled picker or a missing intent is answered with an empty list, not with an
        // error.
        if (resultCode != Activity.RESULT_OK || data == null) {
            result.success(emptyList<Map<String, Any>>())
            return true
        }
        val uris = mutableListOf<Uri>()
        // A multi-selection arrives in clipData and a single pick in data. data is read only when
        // clipData gave no URIs.
        data.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i).uri?.let(uris::add)
            }
        }
        if (uris.isEmpty()) data.data?.let(uris::add)
        // The picker intent carries no count, so finishPick keeps only the first max URIs.
        finishPick(uris, max, result)
        return true
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "capabilities" -> result.success(
                mapOf(
                    "canPickImages" to canPickImages(),
                    "isTelevision" to isTelevision(),
                )
            )
            "environment" -> runIo(
                detached = { result.success(emptyMap<String, Any?>()) },
                task = { gatherEnvironment(this, result) },
            )
            "directRequest" -> directRequest(call, result)
            "cancelDirect" -> {
                // A missing id becomes an empty string, and the call succeeds whether or not
                // anything was cancelled.
                directHttp?.cancel(call.argument<String>("id").orEmpty())
                result.success(null)
            }
            "pickImages" -> pickImages(call, result)
            "discardCache" -> {
                // Entries that are not Strings are dropped. A missing list discards nothing but
                // still gets a reply.
                @Suppress("UNCHECKED_CAST")
                val paths = (call.argument<List<Any>>("paths") ?: emptyList())
                    .mapNotNull { it as? String }
                // The reply waits until the files are gone.
                runIo(
                    detached = { result.success(null) },
                    task = { discardAndReply(this, paths, result) },
                )
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Resolves the same intent that pickImages launches. No resolving activity means false.
     */
    private fun canPickImages(): Boolean {
        val resolved = pickIntent(1).resolveActivity(context.packageManager) ?: return false
        // A resolution to the TV framework stubs package is not a real picker.
        return resolved.packageName != TV_FRAMEWORK_STUBS
    }

    /**
     * The MIME filter matches ALLOWED_MIMES in shrink. Multiple selection is offered only when max
     * is above 1.
     */
    private fun pickIntent(max: Int): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/webp"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1)

    /**
     * A device counts as a TV if the UI mode type is television or it declares the leanback
     * feature.
     */
    private fun isTelevision(): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    private fun pickImages(call: MethodCall, result: MethodChannel.Result) {
        // For example, max 5 becomes 3, max 0 becomes 1, and a missing max becomes 1.
        val max = call.argument<Int>("max")?.coerceIn(1, MAX_SHOTS) ?: 1
        // When this returns a list, those URIs are shrunk directly and no picker or Activity is
        // needed.
        DebugFaults.injectedPickUris(context)?.let {
            finishPick(it, max, result)
            return
        }
        val hostActivity = activity
        // Checked before the busy test, so a host with no picker always gets unsupported.
        if (hostActivity == null || !canPickImages()) {
            result.error("unsupported", null, null)
            return
        }
        if (pendingPick != null) {
            result.error("busy", null, null)
            return
        }
        // Parked before launching, so the result from onActivityResult always finds its caller.
        pendingPick = result
        pendingMax = max
        try {
            hostActivity.startActivityForResult(pickIntent(max), REQUEST_PICK)
        } catch (e: Throwable) {
            pendingPick = null
            result.error("unsupported", null, null)
        }
    }

    // ─── Shrink + persist ───────────────────────────────────────────────────

    /** Shrinks picked URIs off the main thread and replies with their records. */
    private fun finishPick(uris: List<Uri>, max: Int, result: MethodChannel.Result) {
        // If the executor is already shut down, the caller gets the error code detached.
        runIo(
            detached = { result.error("detached", null, null) },
            task = {
                val shots = mutableListOf<Map<String, Any>>()
                var failure: String? = null
                for (uri in uris.take(max)) {
                    try {
                        shots.add(shrink(uri))
                    } catch (e: PickFailure) {
                        failure = e.code
                        break
                    } catch (e: Throwable) {
                        failure = "read_failed"
                        break
                    }
                }
                if (failure != null) {
                    // All or nothing: the shots already written are discarded.
                    discard(shots.mapNotNull { it["path"] as? String })
                    // The reply is posted to the main thread with no shot records, after the
                    // cleanup above.
                    main.post { result.error(failure, null, null) }
                } else {
                    main.post { result.success(shots) }
                }
            },
        )
    }

    /** Carries the error code reported back to Dart. */
    class PickFailure(val code: String) : Exception(code)

    /**
     * Decodes with `inSampleSize`, normalizes orientation, caps the longest
     * side at [MAX_SIDE], flattens alpha onto white, and re-encodes with a
     * quality ladder until the file fits [MAX_BYTES].
     */
    private fun shrink(uri: Uri): Map<String, Any> {
        /**
         * The first pass reads only the header, so the type and size are known before any pixels
         * are allocated.
         */
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: throw PickFailure("read_failed"))
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        /**
         * A document whose decoded type is not JPEG, PNG or WebP, or that reports a zero size, is
         * rejected as not_image.
         */
        if (bounds.outMimeType !in ALLOWED_MIMES || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw PickFailure("not_image")
        }
        var sample = 1
        /**
         * Doubles the sample while halving still leaves the long side at MAX_SIDE or more. For a
         * 4000×3000 photo: 4000/2=2000, so the sample becomes 2; 4000/4=1000, so the loop stops at
         * 2.
         */
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        /**
         * The stream is reopened because the bounds pass has already used up the first one.
         */
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(
                it,
                null,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        } ?: throw PickFailure("read_failed")

        /**
         * Rotation comes before scaling so the cap applies to the final orientation.
         */
        val rotated = applyOrientation(uri, decoded)
        val scaled = scaleDown(rotated)
        val flat = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
        Canvas(flat).apply {
            drawColor(Color.WHITE) // JPEG has no alpha channel
            drawBitmap(scaled, 0f, 0f, null)
        }
        /**
         * The helpers may return their input unchanged, so the identity checks stop the same
         * bitmap from being recycled twice.
         */
        if (scaled !== rotated) scaled.recycle()
        if (rotated !== decoded) rotated.recycle()
        decoded.recycle()

        val dir = shotsDir()
        val file = File(dir, "${UUID.randomUUID()}.jpg")
        /**
         * Qualities tried are 80, 65, 50 and 35. The loop stops at the first one that fits, or
         * after 35, because 35 is at or below 40.
         */
        var quality = 80
        var bytes: ByteArray
        do {
            val buffer = ByteArrayOutputStream()
            if (!flat.compress(Bitmap.CompressFormat.JPEG, quality, buffer)) {
                throw PickFailure("read_failed")
            }
            bytes = buffer.toByteArray()
            if (bytes.size <= MAX_BYTES || quality <= 40) break
            quality -= 15
        } while (true)
        val width = flat.width
        val height = flat.height
        flat.recycle()
        /**
         * Raised after encoding but before the write, so an oversized shot leaves no file behind.
         */
        if (bytes.size > MAX_BYTES) throw PickFailure("too_large")
        file.outputStream().use { it.write(bytes) }
        /**
         * The record Dart receives. Its path is what discardCache later sends back.
         */
        return mapOf(
            "path" to file.absolutePath,
            "mime" to "image/jpeg",
            "bytes" to bytes.size,
            "width" to width,
            "height" to height,
        )
    }

    /**
     * For example, 2000×1500 gives scale 0.8, so the result is 1600×1200. Each side is kept at 1
     * pixel or more.
     */
    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        if (longest <= MAX_SIDE) return bitmap
        val scale = MAX_SIDE.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).toInt()),
            max(1, (bitmap.height * scale).toInt()),
            true,
        )
    }

    /**
     * Rotates by the EXIF orientation so the uploaded JPEG looks right without
     * relying on the viewer to honor the tag.
     */
    private fun applyOrientation(uri: Uri, bitmap: Bitmap): Bitmap {
        // The EXIF tag is read from a third stream. Any failure counts as normal orientation, so
        // the bitmap is left as it is.
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Throwable) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose is a 90° turn followed by a horizontal mirror. Transverse below does the
            // same with 270°.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        // With the matrix applied, the 90° and 270° cases swap width and height. Passing true
        // filters the transformed pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A directory that is missing and cannot be created fails the shot as read_failed.
     */
    private fun shotsDir(): File {
        val dir = File(context.cacheDir, SHOTS_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) throw PickFailure("read_failed")
        return dir
    }

    /**
     * A file is deleted only when its canonical parent is exactly the shots directory. Files in
     * subdirectories and paths outside the shots directory are left alone.
     */
    private fun discard(paths: List<String>) {
        // If the cache directory cannot be canonicalized, nothing is deleted.
        val dir = try {
            File(context.cacheDir, SHOTS_DIR).canonicalFile
        } catch (e: Throwable) {
            return
        }
        for (path in paths) {
            try {
                // Canonicalize: this is reachable from Dart, so "../" must not
                // walk out of the shots directory.
                val file = File(path).canonicalFile
                if (file.parentFile == dir && file.isFile) file.delete()
            } catch (e: Throwable) {
                // swallow: best-effort cleanup
            }
        }
    }

    /**
     * With a cutoff of now minus 86,400,000 ms, any file last modified more than 24 hours ago is
     * deleted. listFiles returns null when the directory is missing, and then nothing runs.
     */
    fun sweepStaleShots() {
        try {
            val cutoff = System.currentTimeMillis() - STALE_MS
            File(context.cacheDir, SHOTS_DIR).listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) file.delete()
            }
        } catch (e: Throwable) {
            // swallow: best-effort cleanup
        }
    }

    // ─── Environment ────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun environment(): Map<String, Any?> {
        // These defaults stay in place when there is no ConnectivityManager.
        var vpnActive = false
        var networkType = "none"
        connectivity()?.let { manager ->
            vpnActive = manager.allNetworks.any { network ->
                manager.getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            // Uses the same network choice as the direct path. Wi-Fi is checked before cellular,
            // and cellular before ethernet.
            physicalNetwork(manager)?.let { manager.getNetworkCapabilities(it) }?.let { caps ->
                networkType = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
            }
        }
        // True means the app is not exempt from battery optimizations. null means the check itself
        // failed.
        val batteryOptimized = try {
            !context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Throwable) {
            null
        }
        // If this lookup throws, gatherEnvironment's catch answers with an empty map.
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS,
        )
        // Builds that request the install permission are the direct-download flavor.
        val flavor = if (
            packageInfo.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
        ) "direct" else "play"
        // For an offset of +19,800,000 ms, utcOffsetMinutes is 19,800,000 / 60,000 = 330.
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "release" to Build.VERSION.RELEASE,
            "sdk" to Build.VERSION.SDK_INT,
            "abi" to Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
            "networkType" to networkType,
            "vpnActive" to vpnActive,
            "batteryOptimized" to batteryOptimized,
            "locale" to Locale.getDefault().toLanguageTag(),
            "utcOffsetMinutes" to TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000,
            "appVersion" to (packageInfo.versionName ?: ""),
            "versionCode" to versionCodeOf(packageInfo),
            "flavor" to flavor,
        )
    }

    /**
     * A long version code above Int.MAX_VALUE is clamped to Int.MAX_VALUE.
     */
    private fun versionCodeOf(info: PackageInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }

    // ─── Direct HTTPS ───────────────────────────────────────────────────────

    /**
     * Built on the first direct request. A failed build is not cached, so the
     * next request tries again.
     */
    private var directHttp: DirectHttp? = null

    /**
     * id, method, url and timeoutMs are required. If any is missing, or id is empty, the call is
     * refused before a client is built.
     */
    private fun directRequest(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        val method = call.argument<String>("method")
        val url = call.argument<String>("url")
        val timeoutMs = call.argument<Int>("timeoutMs")
        if (id.isNullOrEmpty() || method == null || url == null || timeoutMs == null) {
            result.error("refused", null, null)
            return
        }
        val headers = call.argument<Map<*, *>>("headers").orEmpty().entries.associateTo(HashMap()) {
            (it.key as? String).orEmpty() to (it.value as? String).orEmpty()
        }
        val request = DirectHttp.Request(
            id,
            method,
            url,
            headers,
            call.argument<ByteArray>("body"),
            timeoutMs,
        )
        // The request is built first. If the client cannot be built, the caller gets the tls
        // error.
        val http = directClient()
        if (http == null) {
            result.error("tls", null, null)
            return
        }
        // The outcome callback is posted to the main thread before replying, since the thread it
        // runs on is not fixed here.
        http.submit(request) { outcome ->
            main.post { replyDirectOutcome(this, result, outcome) }
        }
    }

    /** Returns the shared client, building it (and loading the pinned roots) on first use. */
    private fun directClient(): DirectHttp? {
        directHttp?.let { return it }
        val built = try {
            // The client gets the physical-network opener, the pinned socket factory, and
            // DIRECT_HOSTS together with any extra hosts from DebugFaults.
            DirectHttp(
                ::openOnPhysicalNetwork,
                pinnedTls(),
                DIRECT_HOSTS + DebugFaults.extraDirectHosts(context),
            )
        } catch (e: Throwable) {
            return null
        }
        directHttp = built
        return built
    }

    /** A fresh connection on the best network that is not the VPN transport. */
    private fun openOnPhysicalNetwork(url: URL): HttpURLConnection {
        // A missing manager or network is raised as NoRouteToHostException. Proxy.NO_PROXY keeps
        // the connection off any configured proxy.
        val manager = connectivity() ?: throw NoRouteToHostException("no connectivity manager")
        val network = physicalNetwork(manager)
            ?: throw NoRouteToHostException("no physical network")
        return network.openConnection(url, Proxy.NO_PROXY) as HttpURLConnection
    }

    /**
     * The best non-VPN network with internet: a validated one wins, otherwise
     * the first one found.
     */
    @Suppress("DEPRECATION")
    private fun physicalNetwork(manager: ConnectivityManager): Network? {
        // Given an unvalidated Wi-Fi network followed by a validated cellular one, the loop
        // returns the cellular network. If neither is validated, it returns the Wi-Fi network.
        var fallback: Network? = null
        for (network in manager.allNetworks) {
            val caps = manager.getNetworkCapabilities(network) ?: continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return network
            if (fallback == null) fallback = network
        }
        return fallback
    }

    private fun connectivity(): ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java)

    /**
     * An SSLSocketFactory trusting only the bundled ISRG roots, not the
     * device's installed CAs.
     */
    private fun pinnedTls(): SSLSocketFactory {
        // An empty keystore is loaded and then filled with each bundled root, using its list index
        // as the alias.
        val factory = CertificateFactory.getInstance("X.509")
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        PINNED_ROOTS.forEachIndexed { index, asset ->
            context.assets.open(asset).use { stream ->
                store.setCertificateEntry("isrg-$index", factory.generateCertificate(stream))
            }
        }
        val manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }
        // Passing null key managers means no client certificate is sent. The null random source
        // selects the default.
        return SSLContext.getInstance("TLS").run {
            init(null, manager.trustManagers, null)
            socketFactory
        }
    }

    /**
     * Runs [task] on [io]; once the executor is shut down, [detached] is
     * called instead so the pending result still gets a reply.
     */
    private fun runIo(detached: () -> Unit, task: () -> Unit) {
        // execute throws RejectedExecutionException after detach has shut the executor down.
        try {
            io.execute(task)
        } catch (e: RejectedExecutionException) {
            detached()
        }
    }

    companion object {
        const val CHANNEL = "com.elnonix.vpn/report"
        const val REQUEST_PICK = 4107
        private const val SHOTS_DIR = "report-shots"
        private const val MAX_SIDE = 1600
        /**
         * 3 × 1024 × 1024 = 3,145,728 bytes.
         */
        private const val MAX_BYTES = 3 * 1024 * 1024
        private const val MAX_SHOTS = 3
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val STALE_MS = 24L * 60 * 60 * 1000
        private const val TV_FRAMEWORK_STUBS = "com.android.tv.frameworkpackagestubs"
        private val ALLOWED_MIMES = setOf("image/jpeg", "image/png", "image/webp")

        /** The only hosts the direct path may reach. */
        private val DIRECT_HOSTS = setOf("app.report-gateway.example")

        /** Bundled trust anchors for the direct path. */
        private val PINNED_ROOTS = listOf(
            "flutter_assets/assets/ca/isrg-root-x1.pem",
            "flutter_assets/assets/ca/isrg-root-x2.pem",
        )

        /**
         * Names the single io thread created by the executor.
         */
        @JvmStatic
        fun newIoThread(r: Runnable): Thread = Thread(r, "freenet-report-io")

        /**
         * Runs on io. Any failure while collecting the data becomes an empty map, so the caller
         * always gets a success reply.
         */
        @JvmStatic
        fun gatherEnvironment(channel: ReportChannel, result: MethodChannel.Result) {
            val body = try {
                channel.environment()
            } catch (e: Throwable) {
                emptyMap<String, Any?>()
            }
            channel.main.post { result.success(body) }
        }

        /**
         * Runs on io and replies only after every deletion has been attempted.
         */
        @JvmStatic
        fun discardAndReply(
            channel: ReportChannel,
            paths: List<String>,
            result: MethodChannel.Result,
        ) {
            channel.discard(paths)
            channel.main.post { result.success(null) }
        }

        /**
         * After detach the outcome is dropped with no reply. A Reply becomes a map with four keys;
         * a Failure becomes an error carrying its code.
         */
        @JvmStatic
        @JvmName("replyDirectOutcome")
        internal fun replyDirectOutcome(
            channel: ReportChannel,
            result: MethodChannel.Result,
            outcome: DirectHttp.Outcome,
        ) {
            if (channel.detached) return
            when (outcome) {
                is DirectHttp.Outcome.Reply -> result.success(
                    mapOf(
                        "status" to outcome.status,
                        "retryAfter" to outcome.retryAfter,
                        "contentType" to outcome.contentType,
                        "body" to outcome.body,
                    ),
                )
                is DirectHttp.Outcome.Failure -> result.error(outcome.code, null, null)
            }
        }
    }
}
