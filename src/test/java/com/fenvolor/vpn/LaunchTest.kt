/*
 * Checks application start-up and the main activity's host behaviour under Robolectric. The first
 * two tests call onCreate twice to show that repeating it neither logs a crash twice nor writes an
 * exit record twice, and they read the tab-separated ledgers written under filesDir. The third
 * checks that back-press moves the task to the back, and that after destroy every channel answers
 * notImplemented.
 */
package com.fenvolor.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

/** Jobs 1 and 2: the application's start and the main screen's host. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication() as FreeNetApplication

    @Test
    fun uncaughtExceptionIsLedgeredOnceAndStillReachesThePreviousHandler() {
        val previous = ArrayList<Throwable>()
        // Installed before onCreate so the application sees it as the previous handler and must
        // still pass the exception to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        app.onCreate()
        app.onCreate()
        // The tab in the message must come out as a space so the record's tab-separated fields
        // stay aligned.
        val boom = IllegalStateException("disk\tfull")
        Thread({ throw boom }, "worker").apply { start(); join() }
        val lines = File(app.filesDir, "native_crash.log").readLines()
        assertEquals(1, lines.size)
        // Field 0 is left out; subList(1, 5) compares fields 1 to 4.
        assertEquals(listOf("jvm", "thread=worker", "type=java.lang.IllegalStateException", "msg=disk full"),
            lines[0].split("\t").subList(1, 5))
        assertEquals(listOf(boom), previous)
    }

    @Test
    fun exitReasonsTheHostReportsAreLoggedOnceEach() {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(at: Long, reason: Int) = manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(at).setReason(reason).setImportance(400).setStatus(9).setRss(2048).setDescription("by host").build())
        // Added out of order: the log must come out sorted by timestamp, and the seen file keeps
        // the newest, 2000, so the second onCreate adds nothing.
        exit(2000, ApplicationExitInfo.REASON_ANR)
        exit(1000, ApplicationExitInfo.REASON_LOW_MEMORY)
        app.onCreate()
        app.onCreate()
        // Importance 400 is ActivityManager's IMPORTANCE_CACHED, which is written by name.
        assertEquals(listOf(
            "1000\texit\treason=LOW_MEMORY\timportance=CACHED\tstatus=9\trss=2048\tdesc=by host",
            "2000\texit\treason=ANR\timportance=CACHED\tstatus=9\trss=2048\tdesc=by host",
        ), File(app.filesDir, "exit_reasons.log").readLines())
        assertEquals("2000", File(app.filesDir, "exit_reasons.seen").readText())
    }

    @Test
    fun mainActivityBackResumeAndDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        val dart = Dart(activity)
        // Destroying the activity before the calls shows that every channel handler is detached
        // afterwards.
        controller.pause().stop().destroy()
        for ((channel, method) in listOf("tunnel" to "deviceInfo", "links" to "initialLink", "updates" to "sdkInt",
                "notices" to "disarm", "report" to "capabilities", "window_guard" to "setSecure")) {
            assertTrue(channel, dart.call("com.elnonix.vpn/$channel", method, mapOf("secure" to true)).notImplemented)
        }
    }
}
