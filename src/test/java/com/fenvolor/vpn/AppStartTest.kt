package com.fenvolor.vpn

import com.elnonix.vpn.core.CrashLedger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndEveryChannelAnswers() {
        assertEquals("LedgerHandler", Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.simpleName)
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals(35, (dart.call("com.elnonix.vpn/tunnel", "deviceInfo").value as Map<*, *>)["sdk"])
        assertTrue(dart.call("com.elnonix.vpn/links", "initialLink").done)
        assertEquals(35, dart.call("com.elnonix.vpn/updates", "sdkInt").value)
        assertTrue(dart.call("com.elnonix.vpn/notices", "nothing").notImplemented)
        assertTrue(dart.call("com.elnonix.vpn/report", "capabilities").value is Map<*, *>)
        assertEquals(true, dart.call("com.elnonix.vpn/window_guard", "setSecure", mapOf("secure" to true)).value)
        assertFalse(dart.call("com.elnonix.vpn/nobody", "x").value != null)
    }
}
