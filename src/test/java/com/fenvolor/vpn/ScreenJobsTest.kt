/*
 * Tests the links, window_guard and tunnel channels through Dart. The start link is answered once
 * and later VIEW intents are pushed to Dart, setSecure sets and clears FLAG_SECURE, and shareText
 * opens a chooser around a SEND intent. The debug tunnel methods exist only on debuggable builds,
 * forceStop relaunches the app through RestartActivity, and secretSeal and secretOpen round-trip
 * bytes with the installed test key store.
 */
package com.fenvolor.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.elnonix.vpn.core.FreeNetVpnService
import com.elnonix.vpn.core.RestartActivity
import com.fenvolor.vpn.host.HostKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit

/** Jobs 9-13 and 24: links, window guard and the tunnel channel's sharing, device, restart and secrets. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val tunnel = "com.elnonix.vpn/tunnel"
    private val app = RuntimeEnvironment.getApplication()

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun startLinkIsAnsweredOnceThenViewLinksArePushed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, view("freenetvpn://app?tab=a")).setup()
        val dart = Dart(controller.get())
        assertEquals("freenetvpn://app?tab=a", dart.call("com.elnonix.vpn/links", "initialLink").value)
        // The start link is consumed by the first read, so a second initialLink gets null.
        assertNull(dart.call("com.elnonix.vpn/links", "initialLink").value)
        controller.newIntent(view("freenetvpn://app?tab=b"))
        // Only ACTION_VIEW is pushed; the SEND intent carrying a link is ignored.
        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("freenetvpn://app?tab=c")))
        assertEquals(listOf("link" to "freenetvpn://app?tab=b"), dart.pushes)
    }

    @Test
    fun windowGuardSetsAndClearsFlagSecure() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        val guard = "com.elnonix.vpn/window_guard"
        assertEquals(true, dart.call(guard, "setSecure", mapOf("secure" to true)).value)
        assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
        assertEquals(true, dart.call(guard, "setSecure", mapOf("secure" to false)).value)
        assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)
        // A missing secure argument is answered with false rather than an error.
        assertEquals(false, dart.call(guard, "setSecure", mapOf<String, Any>()).value)
        // Unknown methods on this channel fall through to notImplemented.
        assertTrue(dart.call(guard, "clear").notImplemented)
    }

    @Test
    fun shareTextStartsAChooserForSend() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        assertEquals(true, dart.call(tunnel, "shareText", mapOf("text" to "hello", "title" to "Key")).value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Key", "hello"),
            listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)))
        // Empty text is refused with false rather than an error.
        assertEquals(false, dart.call(tunnel, "shareText", mapOf("text" to "", "title" to "Key")).value)
    }

    @Test
    fun deviceInfoAndDebugMethodsOnADebuggableBuildOnly() {
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val info = dart.call(tunnel, "deviceInfo").value as Map<*, *>
        assertEquals(setOf("manufacturer", "model", "release", "sdk"), info.keys)
        // Until the app is marked debuggable, the debug methods answer as if they did not exist.
        assertTrue(dart.call(tunnel, "debugElapsedRealtime").notImplemented)
        assertTrue(dart.call(tunnel, "debugNotificationStop").notImplemented)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(dart.call(tunnel, "debugElapsedRealtime").value is Long)
        assertEquals(true, dart.call(tunnel, "debugNotificationStop").value)
        // debugNotificationStop starts FreeNetVpnService with its STOP action.
        val stop = shadowOf(app).nextStartedService
        assertEquals(FreeNetVpnService::class.java.name to "com.elnonix.vpn.action.STOP", stop.component!!.className to stop.action)
    }

    @Test
    fun forceStopRelaunchesThroughRestartActivity() {
        // A fixed pid lets the kill be checked; the activity gets window focus before forceStop is
        // called.
        ShadowProcess.setPid(4100)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        assertEquals(true, Dart(activity).call(tunnel, "forceStop").value)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(RestartActivity::class.java.name, restart.component!!.className)
        assertEquals(4100, restart.getIntExtra(RestartActivity.EXTRA_PID, 0))
        // The kill of pid 4100 comes 2000 ms after forceStop: nothing has happened at 1900 ms, and
        // it is done 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS)
        assertFalse(ShadowProcess.wasKilled(4100))
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertTrue(ShadowProcess.wasKilled(4100))
        ShadowProcess.clearKilledProcesses()
        ShadowProcess.setPid(4200) // RestartActivity runs in a process of its own
        val relay = Robolectric.buildActivity(RestartActivity::class.java, restart).setup().get()
        // RestartActivity kills the pid it was handed and its own, finishes, and starts
        // MainActivity as a new cleared task.
        assertTrue(ShadowProcess.wasKilled(4100) && ShadowProcess.wasKilled(4200) && relay.isFinishing)
        val main = shadowOf(relay).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags and
            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun secretsSealedWithTheKeyStoreOpenToTheSameBytes() {
        HostKeyStore.install()
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val data = "wg-private-key".toByteArray()
        // The sealed value comes back as a ByteArray, and opening it returns the original bytes.
        val sealed = dart.call(tunnel, "secretSeal", mapOf("data" to data)).value as ByteArray
        assertArrayEquals(data, dart.call(tunnel, "secretOpen", mapOf("data" to sealed)).value as ByteArray)
        assertEquals("vpn_argument_missing", dart.call(tunnel, "secretSeal", mapOf<String, Any>()).code)
        assertEquals("vpn_argument_missing", dart.call(tunnel, "secretOpen", mapOf<String, Any>()).code)
    }
}
