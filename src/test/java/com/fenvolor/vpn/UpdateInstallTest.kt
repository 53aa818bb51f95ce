/*
 * Each test calls the updates channel through the Dart helper bound to a MainActivity. It then
 * feeds installer answers through HostInstaller.report, or a package-replaced broadcast, and
 * checks the channel's replies, the recorded install status and the posted notifications. host
 * runs before every test, so the installed app is signed with Apk.cert(), the signer that update
 * archives are compared against, and notifications may be posted. report and the broadcast test
 * idle the main looper, because that is where the status and broadcast intents are delivered.
 */
package com.fenvolor.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.elnonix.vpn.core.NativeTunnelRuntime
import com.elnonix.vpn.core.NativeTunnelSpec
import com.elnonix.vpn.core.UpdateInstallSession
import com.elnonix.vpn.core.UpdateInstallState
import com.fenvolor.vpn.host.HostInstaller
import com.fenvolor.vpn.host.HostPackages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The updates channel and the two install receivers, as MainActivity and the manifest join them. */
@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = Dart(screen.get())

    @Before
    fun host() {
        // Without this signer on the installed package, every archive built with the default key
        // would fail the signature comparison.
        HostPackages.signInstalled(app, Apk.cert())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Sends {"path": path}, or no arguments when path is null, and returns the reply's value.
     */
    private fun call(method: String, path: String? = null) =
        dart.call("com.elnonix.vpn/updates", method, path?.let { mapOf("path" to it) }).value

    /**
     * Refusals come back as a map whose "code" names the failed check.
     */
    private fun code(method: String, path: String?) = (call(method, path) as Map<*, *>)["code"]
    /**
     * Builds an archive in the cache folder; spec overrides one property of the default archive
     * (key, package, version, channel, libs) to break one check.
     */
    private fun apk(name: String, vararg spec: Pair<String, Any?>) = Apk.build(File(app.cacheDir, name), spec.toMap()).path
    private fun status() = call("installStatus") as Map<*, *>?
    private fun report(status: Int, message: String? = null) {
        HostInstaller.report(app, status, message)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun notice(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun installApkRefusesRejectsDefersAndCommits() {
        assertEquals("path_missing", code("installApk", null))
        assertEquals("file_missing", code("installApk", app.cacheDir.path + "/none.apk"))
        // A temp file outside the app's cache is refused before it is read.
        assertEquals("path_foreign", code("installApk", Apk.build(File.createTempFile("out", ".apk")).path))
        assertEquals("unreadable", code("installApk", apk("unsigned.apk", "key" to "none")))
        assertEquals("package_foreign", code("installApk", apk("p.apk", "package" to "org.other")))
        assertEquals("version_not_newer", code("installApk", apk("v.apk", "version" to 1)))
        assertEquals("signature_mismatch", code("installApk", apk("k.apk", "key" to "other")))
        assertEquals("channel_mismatch", code("installApk", apk("c.apk", "channel" to "beta")))
        // An archive with libraries for only one ABI is refused as abi_incomplete.
        assertEquals("abi_incomplete", code("installApk", apk("l.apk", "libs" to mapOf("armeabi-v7a" to listOf("libapp.so")))))
        // The archive sits in a freenet_update_1 folder; a later test checks that such a folder is
        // deleted after a failed install.
        val ok = apk("freenet_update_1/ok.apk")
        // A valid archive from the cache is committed through a PackageInstaller session.
        assertEquals(mapOf("ok" to true, "mode" to "session"), call("installApk", ok))
        screen.pause()
        // With the activity paused and a native tunnel reserved and marked started, the same
        // install is deferred; finally releases the tunnel so no later test sees it.
        val tunnel = NativeTunnelRuntime.reserve(NativeTunnelSpec("{}", 1080, "u".repeat(16), "p".repeat(16), listOf("0.0.0.0" to 0)))
        tunnel.started.complete(null)
        try {
            assertEquals("deferred", code("installApk", ok))
        } finally {
            NativeTunnelRuntime.cleanupAttached(tunnel)
        }
    }

    @Test
    fun sha256HashesFilesInTheCacheOnly() {
        val file = File(app.cacheDir, "a.bin").apply { writeText("abc") }
        // The expected value is the standard SHA-256 of the three bytes abc, in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256", file.path))
        assertEquals("path_foreign", code("sha256", File.createTempFile("out", ".bin").path))
    }

    @Test
    fun installerCallbacksConfirmRecordAndClear() {
        call("installApk", apk("freenet_update_1/ok.apk"))
        // While the activity is resumed, a pending user action starts the confirm screen at once
        // and is recorded as pending_user_action.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(CONFIRM, shadowOf(app).nextStartedActivity.action)
        assertEquals("pending_user_action", status()!!["status"])
        screen.pause()
        // While paused, the confirm screen is held instead, and a confirm notification is posted.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, status()!!["confirmHeld"])
        assertEquals("Подтвердите обновление FreeNet VPN", notice(UpdateInstallSession.NOTICE_CONFIRM_ID)!!.extras.getString(Notification.EXTRA_TITLE))
        // Resuming launches the held confirm screen.
        screen.resume()
        assertEquals(CONFIRM, shadowOf(app).nextStartedActivity.action)
        report(PackageInstaller.STATUS_SUCCESS)
        // A success answer clears the recorded status.
        assertNull(status())
        report(PackageInstaller.STATUS_FAILURE_STORAGE, "full")
        // A failure keeps a message built from the status text with the installer's own message in
        // parentheses, shows the same text in the failure notice, and deletes the download folder.
        assertEquals("не хватает места на устройстве (full)", status()!!["message"])
        assertEquals("не хватает места на устройстве (full)", notice(UpdateInstallSession.NOTICE_FAILED_ID)!!.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertFalse(File(app.cacheDir, "freenet_update_1").exists())
        assertEquals(true, call("clearInstallStatus"))
        assertNull(status())
    }

    @Test
    fun replacedPackageCleansUpNotifiesAndRelaunches() {
        // A stale failure and a leftover download folder are planted first, so the broadcast must
        // clear both.
        UpdateInstallState.record(app, UpdateInstallState.STATUS_FAILED, "x")
        val download = File(app.cacheDir, "freenet_update_7").apply { mkdirs() }
        // Limited to the app's own package; the looper idle delivers it to the manifest receiver.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(status())
        assertFalse(download.exists())
        // The title carries the installed version name with the version code in parentheses.
        assertEquals("FreeNet VPN обновлён до 1.0 (1)", notice(UpdateInstallSession.NOTICE_REPLACED_ID)!!.extras.getString(Notification.EXTRA_TITLE))
        // The app relaunches itself with ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun installSourceSettingsAndDeviceFacts() {
        val pm = shadowOf(app.packageManager)
        assertEquals(false, call("installSourceAllowed"))
        pm.setCanRequestPackageInstalls(true)
        assertEquals(true, call("installSourceAllowed"))
        // With activity checking on, an intent that resolves to nothing is not started, so
        // openInstallSourceSettings answers "none" until a security settings activity is
        // registered.
        shadowOf(app).checkActivities(true)
        assertEquals("none", call("openInstallSourceSettings"))
        val settings = ComponentName("com.android.settings", "Security")
        pm.addActivityIfNotPresent(settings)
        pm.addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SECURITY_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals("security", call("openInstallSourceSettings"))
        assertEquals(35, call("sdkInt"))
        // Free bytes must be positive and no larger than the cache volume's total size.
        assertEquals(true, (call("freeBytes") as Long) in 1..app.cacheDir.totalSpace)
        assertEquals(false, call("isTelevision"))
        // The leanback feature alone makes the device count as a television.
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, call("isTelevision"))
    }

    private companion object {
        const val CONFIRM = "android.content.pm.action.CONFIRM_INSTALL"
    }
}
