/*
 * Lets Dart switch screen-capture protection on and off for the current activity's window. attach
 * registers onCall, and attachActivity and detachActivity track which activity is affected. onCall
 * checks the request and posts the flag change to that activity's UI thread, where
 * applySecureOnUiThread replies with whether it succeeded.
 */
package com.elnonix.vpn.core

import android.app.Activity
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Канал `com.elnonix.vpn/window_guard`: метод `setSecure` с аргументом `secure`
 * ставит или снимает FLAG_SECURE у окна привязанной activity (на UI-потоке).
 */
class WindowGuardChannel {

    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    fun attach(messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, CHANNEL)
        ch.setMethodCallHandler(::onCall)
        channel = ch
    }

    fun attachActivity(host: Activity) {
        activity = host
    }

    fun detachActivity(host: Activity) {
        // The identity check means an older activity being torn down cannot clear a newer activity
        // that has already attached.
        if (activity === host) activity = null
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        activity = null
    }

    private fun onCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != SET_SECURE) {
            result.notImplemented()
            return
        }
        val secure = call.argument<Boolean>("secure")
        // The activity is read once into a local, so the null check and the posted lambda use the
        // same instance.
        val host = activity
        // A missing argument or no attached activity gets false rather than an error, so setSecure
        // still answers with a boolean.
        if (secure == null || host == null) {
            result.success(false)
            return
        }
        host.runOnUiThread { applySecureOnUiThread(secure, host, result) }
    }

    companion object {
        const val CHANNEL = "com.elnonix.vpn/window_guard"
        const val SET_SECURE = "setSecure"

        @JvmStatic
        fun applySecureOnUiThread(
            secure: Boolean,
            host: Activity,
            result: MethodChannel.Result,
        ) {
            try {
                if (secure) {
                    host.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    host.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                result.success(true)
            } catch (e: Throwable) {
                result.success(false)
            }
        }
    }
}
