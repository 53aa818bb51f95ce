/*
 * Tests the report channel: capabilities, environment, the image picker that re-encodes photos
 * into the report-shots cache, cache discarding, direct requests and the debug-only fault files.
 * call goes through Dart with a 20-second limit, while pick starts pickImages without waiting
 * because its reply only comes after the picker result, which answer delivers as ClipData before
 * waiting for the reply. debug marks the app debuggable and writes a control file under
 * noBackupFilesDir. quadrants samples each quarter's centre and masks with 0x808080, so each
 * channel reduces to on or off and a pixel compares against RED, GREEN, BLUE or WHITE.
 */
package com.fenvolor.vpn

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.PowerManager
import com.elnonix.vpn.core.DebugFaults
import com.fenvolor.vpn.host.HostNetwork
import com.fenvolor.vpn.host.HostPicker
import com.fenvolor.vpn.host.LocalGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shots = File(app.cacheDir, "report-shots")
    /**
     * Lazy so tests that never use the channel build no activity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val dart by lazy { Dart(main) }

    private fun call(method: String, args: Any? = null) = dart.call(REPORT, method, args, 20_000)

    private fun debug(file: String, text: String) {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        File(app.noBackupFilesDir, file).writeText(text)
    }

    /** Starts a pick and returns its pending reply and the picker intent. */
    private fun pick(max: Int): Pair<Dart.Reply, Intent> {
        val reply = Dart.Reply()
        main.flutterEngine.dartExecutor.dartCall(REPORT, "pickImages", mapOf("max" to max), reply)
        // Waits only until the picker activity has started; the reply is still pending.
        Dart.settle(5000) { shadowOf(main).peekNextStartedActivityForResult() != null }
        return reply to shadowOf(main).nextStartedActivityForResult.intent
    }

    private fun answer(picked: Pair<Dart.Reply, Intent>, code: Int, vararg files: File): Dart.Reply {
        // No files gives a null result Intent; otherwise the first URI starts the ClipData and the
        // rest are added as items.
        val data = files.map { Uri.fromFile(it) }.let { uris ->
            if (uris.isEmpty()) null else Intent().apply {
                clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        }
        shadowOf(main).receiveResult(picked.second, code, data)
        Dart.settle(20_000) { picked.first.done }
        return picked.first
    }

    /** The colours of a picture's four quadrants, to the nearest primary. */
    private fun quadrants(path: Any?): List<Int> {
        val bitmap = BitmapFactory.decodeFile(path as String)
        val (w, h) = bitmap.width to bitmap.height
        // For a 160x80 picture the sample points are (40,20), (120,20), (40,60) and (120,60).
        return listOf(w / 4 to h / 4, 3 * w / 4 to h / 4, w / 4 to 3 * h / 4, 3 * w / 4 to 3 * h / 4)
            .map { (x, y) -> bitmap.getPixel(x, y) and 0x808080 }
    }

    @Test
    fun capabilitiesFollowThePicker() {
        assertEquals(mapOf("canPickImages" to false, "isTelevision" to false), call("capabilities").value)
        // A picker from the TV stubs package does not count; only after it is removed, the normal
        // picker is installed and the television qualifier is set does canPickImages turn true.
        HostPicker.install(app, TV_STUBS)
        assertEquals(false, (call("capabilities").value as Map<*, *>)["canPickImages"])
        shadowOf(app.packageManager).removeActivity(ComponentName(TV_STUBS, "$TV_STUBS.picker.PickActivity"))
        HostPicker.install(app)
        RuntimeEnvironment.setQualifiers("+television")
        assertEquals(mapOf("canPickImages" to true, "isTelevision" to true), call("capabilities").value)
    }

    @Test
    fun environmentDescribesTheDevice() {
        HostNetwork.install(app)
        val env = call("environment").value as Map<*, *>
        // HostNetwork reports a cellular link and no VPN; battery optimisation stays on until the
        // package is exempted.
        assertEquals(listOf("cellular", false, true, Locale.getDefault().toLanguageTag(), "1.0", 1, "direct"),
            listOf("networkType", "vpnActive", "batteryOptimized", "locale", "appVersion", "versionCode", "flavor").map { env[it] })
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(false, (call("environment").value as Map<*, *>)["batteryOptimized"])
        // Once the app's own package is gone, environment answers an empty map instead of an
        // error.
        shadowOf(app.packageManager).removePackage(app.packageName)
        assertEquals(emptyMap<String, Any>(), call("environment").value)
    }

    @Test
    fun pickShrinksPhotos() {
        HostPicker.install(app)
        val picked = pick(3)
        // A second pick while one is open is refused as busy.
        assertEquals("busy", call("pickImages").code)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.second.action)
        assertTrue(picked.second.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val reply = answer(picked, Activity.RESULT_OK,
            HostPicker.photo(File(app.filesDir, "a.png"), 4000, 3000, "png"),
            HostPicker.photo(File(app.filesDir, "b.jpg"), 3000, 2000, "jpeg", 6),
            HostPicker.photo(File(app.filesDir, "c.webp"), 3200, 800, "webp"))
        // The longest side ends at 1600 with aspect kept: 4000x3000 gives 1600x1200, 3200x800
        // gives 1600x400, and the orientation-6 3000x2000 turns to 2000x3000 and gives 1066x1600,
        // since 2000·1600/3000 = 1066.67 is truncated.
        val records = reply.value as List<*>
        // Sampled by 2 then scaled; rotated then scaled; sampled by 2 to exactly 1600.
        assertEquals(listOf(1600 to 1200, 1066 to 1600, 1600 to 400),
            records.map { (it as Map<*, *>)["width"] to it["height"] })
        for (record in records.map { it as Map<*, *> }) {
            val file = File(record["path"] as String)
            // Every output sits directly in report-shots, is JPEG, reports its real size and stays
            // within 3 shl 20 = 3,145,728 bytes.
            assertEquals(shots.canonicalFile, file.parentFile!!.canonicalFile)
            assertEquals("image/jpeg", record["mime"])
            assertEquals(file.length().toInt(), record["bytes"])
            assertTrue(file.length() <= 3 shl 20)
        }
        // The same pattern as orientation 6's "2031" row in exifOrientationsAreApplied.
        assertEquals(listOf(BLUE, RED, WHITE, GREEN), quadrants((records[1] as Map<*, *>)["path"]))
    }

    @Test
    fun pickRefusesWhatItCannotUse() {
        // Without a picker, pickImages is unsupported before any activity starts.
        assertEquals("unsupported", call("pickImages").code)
        HostPicker.install(app)
        // A cancelled picker answers an empty list, not an error.
        assertEquals(emptyList<Any>(), answer(pick(1), Activity.RESULT_CANCELED).value)
        val text = File(app.filesDir, "note.jpg").apply { writeText("not a picture") }
        val photo = HostPicker.photo(File(app.filesDir, "a.png"), 200, 100, "png")
        // One text file named .jpg among valid photos fails the whole pick as not_image.
        assertEquals("not_image", answer(pick(2), Activity.RESULT_OK, photo, text).code)
        // All or nothing: the shot already made is gone again.
        assertEquals(0, shots.listFiles()?.size ?: 0)
    }

    @Test
    fun exifOrientationsAreApplied() {
        // Where each output quadrant (TL, TR, BL, BR) comes from, by orientation 2..8.
        val sources = mapOf(2 to "1032", 3 to "3210", 4 to "2301", 5 to "0213", 6 to "2031", 7 to "3120", 8 to "1302")
        // Three orientations per call because max is 3; debug-pick-paths feeds the files in
        // directly, with no picker activity.
        for (batch in sources.keys.chunked(3)) {
            debug("debug-pick-paths", batch.joinToString("\n") {
                HostPicker.photo(File(app.filesDir, "o$it.jpg"), 160, 80, "jpeg", it).path
            })
            val records = call("pickImages", mapOf("max" to 3)).value as List<*>
            batch.zip(records) { orientation, record ->
                val expected = sources.getValue(orientation).map { listOf(RED, GREEN, BLUE, WHITE)[it - '0'] }
                assertEquals("orientation $orientation", expected, quadrants((record as Map<*, *>)["path"]))
                // Orientations 5 to 8 swap the axes, so the 160x80 source comes out 80 wide.
                assertEquals(if (orientation >= 5) 80 else 160, record["width"])
            }
        }
    }

    @Test
    fun discardDeletesOnlyShotsAndSweepRemovesStaleOnes() {
        fun shot(path: String) = File(shots, path).apply { parentFile!!.mkdirs(); writeText("x") }
        // Backdated 25 hours; it must be gone after the call while fresh.jpg, just written, stays.
        val stale = shot("stale.jpg").apply { setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
        val fresh = shot("fresh.jpg")
        val mine = shot("mine.jpg")
        val walked = shot("walked.jpg")
        val nested = shot("sub/nested.jpg")
        val outside = shot("../outside.jpg")
        // The sub/../walked.jpg path resolves into report-shots and deletes walked.jpg; nested.jpg
        // lies one level down and outside.jpg above the folder, so both stay, and the entry 7
        // causes no failure.
        call("discardCache", mapOf("paths" to listOf(mine.path, "${shots.path}/sub/../walked.jpg",
            nested.path, "${shots.path}/../outside.jpg", 7)))
        assertEquals(listOf(false, true, false, false, true, true),
            listOf(stale, fresh, mine, walked, nested, outside).map { it.exists() })
    }

    @Test
    fun directRequestsArePinnedCancelledAndTimed() {
        HostNetwork.install(app)
        // Allows localhost as a direct host, which only takes effect on a debuggable build.
        debug("debug-direct-hosts", "localhost")
        val tls = LocalGateway.start("tls")
        val silent = LocalGateway.start("silent")
        fun request(id: String, url: String, timeoutMs: Int = 5000) =
            mapOf("id" to id, "method" to "GET", "url" to url, "timeoutMs" to timeoutMs)
        // The tls gateway's handshake ends with code tls; the silent gateway with a 300 ms limit
        // ends with timeout.
        assertEquals("tls", call("directRequest", request("t", "https://localhost:$tls/")).code)
        assertEquals("timeout", call("directRequest", request("d", "https://localhost:$silent/", 300)).code)
        val slow = Dart.Reply()
        main.flutterEngine.dartExecutor.dartCall(REPORT, "directRequest", request("c", "https://localhost:$silent/", 20_000), slow)
        // Lets 300 ms pass so the request is under way before it is cancelled by id.
        Dart.settle(300) { false }
        call("cancelDirect", mapOf("id" to "c"))
        Dart.settle(5000) { slow.done }
        assertEquals("cancelled", slow.code)
    }

    @Test
    fun debugFaultsActOnlyOnDebuggableBuildsAndStayContained() {
        for (name in listOf("debug-direct-hosts", "debug-pick-paths", "debug-engine-stop-fail-once")) {
            // These files are written before the app is made debuggable, so all three must be
            // ignored.
            File(app.noBackupFilesDir, name).writeText(File(app.filesDir, "x.jpg").path)
        }
        assertEquals(emptySet<String>(), DebugFaults.extraDirectHosts(app))
        assertEquals(null, DebugFaults.injectedPickUris(app))
        assertFalse(DebugFaults.failEngineStopOnce(app))
        debug("debug-direct-hosts", " A.Example, ,b ")
        // Entries are trimmed, lower-cased and split on commas, and blank ones are dropped.
        assertEquals(setOf("a.example", "b"), DebugFaults.extraDirectHosts(app))
        // The engine-stop fault fires once, then reports false.
        assertEquals(listOf(true, false), listOf(1, 2).map { DebugFaults.failEngineStopOnce(app) })
        val root = app.filesDir.parentFile!!
        // Only the path inside filesDir survives: /etc/hosts, the ../.. path that climbs out, the
        // data root itself and a sibling whose name merely begins with the root's path are all
        // dropped.
        debug("debug-pick-paths", "${app.filesDir}/a.jpg\n/etc/hosts\n${app.filesDir}/../../x.jpg\n$root\n${root}x/y.jpg")
        assertEquals(listOf(Uri.fromFile(File(app.filesDir, "a.jpg").canonicalFile)), DebugFaults.injectedPickUris(app))
        debug("debug-pick-paths", "/etc/hosts")
        // With no acceptable path left the answer is null rather than an empty list.
        assertEquals(null, DebugFaults.injectedPickUris(app))
        val delay = DebugFaults::class.java.getDeclaredMethod("delayMs", android.content.Context::class.java, String::class.java)
            .apply { isAccessible = true }
        // 500000 is capped at 120000, -5 and a non-number give 0, and surrounding whitespace is
        // trimmed before parsing.
        assertEquals(listOf(120_000L, 0L, 0L, 250L), listOf("500000", "-5", "soon", " 250\n").map {
            debug("debug-start-delay-ms", it)
            delay.invoke(DebugFaults, app, "debug-start-delay-ms")
        })
    }

    companion object {
        const val REPORT = "com.elnonix.vpn/report"
        const val TV_STUBS = "com.android.tv.frameworkpackagestubs"
        /**
         * Expected pixel values after quadrants' 0x808080 mask.
         */
        const val RED = 0x800000
        const val GREEN = 0x008000
        const val BLUE = 0x000080
        const val WHITE = 0x808080
    }
}
