/*
 * Plays the Dart side of platform channels in tests. call sends one message through the activity's
 * engine executor with a fresh Reply, which records a success value, an error code or
 * notImplemented and then sets done, and settle pumps the main looper until done or the timeout.
 * The listener set in init collects every host-to-Dart message into pushes, so a Dart must exist
 * before the pushes it should see. Each settle round advances looper time by 10 ms and sleeps 5 ms
 * of real time.
 */
package com.fenvolor.vpn

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Test helper playing the Dart side: one call on a channel, the main looper run until it answers. */
class Dart(private val activity: MainActivity) {
    class Reply : MethodChannel.Result {
        /**
         * Volatile so settle's polling sees a write made on any thread.
         */
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
    }

    val pushes = ArrayList<Pair<String, Any?>>()

    init {
        activity.flutterEngine.dartExecutor.setDartListener { _, call, _ -> pushes += call.method to call.arguments }
    }

    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.dartCall(channel, method, arguments, reply)
        settle(timeoutMs) { reply.done }
        // Throwing here keeps a call that never answered from looking like an empty success.
        check(reply.done) { "no reply to $channel $method" }
        return reply
    }

    companion object {
        /** Runs the main looper, letting time pass, until [done] or [timeoutMs]. */
        fun settle(timeoutMs: Long, done: () -> Boolean) {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (!done() && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
                if (!done()) Thread.sleep(5)
            }
        }
    }
}
