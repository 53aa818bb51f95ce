/*
 * Connects the tunnel host to the native tunnel runtime on Android. Each handle wraps one
 * NativeTunnelSession and starts it by launching a foreground VPN service that is given the
 * session id. A handle comes either from reserving a new session from a spec or from picking up an
 * orphan session. Waits on the session's futures are bounded by timeouts. Stopping goes through
 * CleanupAttempts, so repeated calls share a pending or successful stop, and a stop that failed is
 * started again.
 */
package com.elnonix.vpn.core

import android.content.Context
import android.content.Intent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class AndroidTunnelHost(context: Context) : TunnelHost {
    /**
     * Handles can outlive the caller's context, so only the application context is kept.
     */
    private val context = context.applicationContext
    /**
     * Unlike untracked, this drops an orphan whose session is no longer live.
     */
    override fun adoptable(): TunnelHandle? =
        NativeTunnelRuntime.orphan()?.let { AndroidTunnelHandle(context, it) }?.takeIf { it.live() }
    override fun reserve(spec: NativeTunnelSpec): TunnelHandle =
        AndroidTunnelHandle(context, NativeTunnelRuntime.reserve(spec))
    override fun untracked(): TunnelHandle? =
        NativeTunnelRuntime.orphan()?.let { AndroidTunnelHandle(context, it) }

    internal class AndroidTunnelHandle(
        private val context: Context,
        private val session: NativeTunnelSession,
    ) : TunnelHandle {
        override fun getId(): String = session.id

        /**
         * Nothing is stopped here; stopSession first runs when current() is called.
         */
        private val cleanup = CleanupAttempts { stopSession(this) }

        override fun launch() {
            val intent = Intent(context, FreeNetVpnService::class.java)
                .putExtra(FreeNetVpnService.SESSION_ID, session.id)
            // The service finds the session through the id extra.
            context.startForegroundService(intent)
        }

        /**
         * A timeout throws with code vpn_start_timeout, and a native failure is rethrown by await.
         */
        override fun awaitStarted(timeoutMillis: Long): NativeTunnelSnapshot =
            await(session.started, timeoutMillis) ?: throw IllegalStateException("vpn_start_timeout")

        override fun live() =
            NativeTunnelRuntime.isLive(session)

        override fun snapshot(timeoutMillis: Long): NativeTunnelSnapshot =
            await(NativeTunnelRuntime.inspect(session), timeoutMillis) ?: throw IllegalStateException("vpn_inspect_timeout")

        /**
         * The prefixes keep same-named start and stop stages apart, so a stage x in both lists
         * yields start.x and stop.x.
         */
        override fun stages(): Map<String, Long> = buildMap {
            session.startStages.forEach { (name, millis) -> put("start.$name", millis) }
            session.stopStages.forEach { (name, millis) -> put("stop.$name", millis) }
        }

        /**
         * Starts or reuses a stop without waiting for it.
         */
        override fun retire() {
            cleanup.current()
        }

        /**
         * Returns true at once if a finished attempt succeeded. Otherwise it waits up to 15 s on
         * the current attempt, starting a new one if the last failed, and a timeout gives false.
         */
        override fun awaitReleased() = cleanup.released() ||
            await(cleanup.current(), STOP_TIMEOUT_MS) ?: false

        companion object {
            /** The start of [cleanup]: stops the handle's session. */
            @JvmStatic
            fun stopSession(handle: AndroidTunnelHandle) = NativeTunnelRuntime.stop(handle.session)
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 15_000L

        // Returns null on timeout; a native failure becomes an IllegalStateException.
        fun <T> await(future: CompletableFuture<T>, timeoutMillis: Long): T? =
            try {
                future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                null
            } catch (error: ExecutionException) {
                // The native cause's message becomes the error code, or vpn_native_failed when it
                // has none.
                throw IllegalStateException(error.cause?.message ?: "vpn_native_failed")
            }
    }
}
