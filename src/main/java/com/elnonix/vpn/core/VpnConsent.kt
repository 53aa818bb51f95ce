package com.elnonix.vpn.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.util.concurrent.CompletableFuture

/**
 * The VPN consent sheet via [VpnService.prepare] at runtime.
 *
 * The result is delivered back through the Activity's [onActivityResult], so
 * [request] hands back a future — one sheet at a time; a second call while
 * a sheet is open gets the same pending future. [abandonIfUnanswered] and
 * [onActivityResult] take the pending future under [lock] before completing
 * it, so it is completed at most once.
 */
internal class VpnConsent {

    private val lock = Any()
    private var pending: CompletableFuture<Boolean>? = null

    /** True when the OS reports VPN is prepared right now. */
    private fun granted(context: Context): Boolean =
        runCatching { VpnService.prepare(context) == null }.getOrDefault(false)

    /**
     * Completes a pending consent future with the current grant state when no
     * activity result arrived for it.
     */
    fun abandonIfUnanswered(context: Context) {
        // The future is detached under the lock and completed outside it, so only one caller ever
        // completes it.
        val completer = synchronized(lock) { pending.also { pending = null } }
        completer?.complete(granted(context))
    }

    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int): Boolean {
        // Returns false for other request codes so the host can route them elsewhere.
        if (requestCode != REQUEST_CODE) return false
        val completer = synchronized(lock) { pending.also { pending = null } }
        // RESULT_OK alone is not enough; the grant is checked again through prepare().
        completer?.complete(resultCode == Activity.RESULT_OK && granted(context))
        return true
    }

    /** Already-granted completes true at once; otherwise launches the sheet and
     *  completes from [onActivityResult]; a missing or finishing host completes false. */
    fun request(context: Context, activity: Activity?): CompletableFuture<Boolean> {
        // This check runs outside the lock, so an already-granted call never waits on a pending
        // sheet.
        if (granted(context)) return CompletableFuture.completedFuture(true)
        synchronized(lock) {
            // A second caller gets the open sheet's future even if it passes a different Activity.
            pending?.let { return it }
            val host = activity ?: return CompletableFuture.completedFuture(false)
            // A finishing host cannot show the sheet.
            if (host.isFinishing) return CompletableFuture.completedFuture(false)
            // A throwing prepare() is treated as refusal.
            val intent = try { VpnService.prepare(host) } catch (_: Throwable) {
                return CompletableFuture.completedFuture(false)
            }
            // prepare() returned null here: consent already exists.
            if (intent == null) return CompletableFuture.completedFuture(true)
            val future = CompletableFuture<Boolean>()
            // Set before the launch so the result can find it. If the launch throws, it is cleared
            // and the caller gets false.
            pending = future
            try {
                host.startActivityForResult(intent, REQUEST_CODE)
            } catch (_: Throwable) {
                pending = null
                return CompletableFuture.completedFuture(false)
            }
            return future
        }
    }

    private companion object {
        const val REQUEST_CODE = 0x7601
    }
}
