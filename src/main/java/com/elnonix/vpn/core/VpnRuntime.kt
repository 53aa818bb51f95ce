package com.elnonix.vpn.core

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Process-wide VPN state. */
internal object VpnRuntime {

    /** The bridge, created lazily in [bridge]. */
    private var instance: TunnelBridge? = null
    /**
     * A single instance per process, so every request shares one pending future.
     */
    val consent = VpnConsent()

    /** Single worker thread for session work. */
    val sessions: ExecutorService = Executors.newSingleThreadExecutor { newSessionThread(it) }

    /** Single worker thread for teardowns, separate from [sessions]; one worker
     *  keeps teardowns sequential. */
    val teardown: ExecutorService = Executors.newSingleThreadExecutor { newTeardownThread(it) }

    /** Listener told the reason when a session ends. */
    @Volatile
    var endListener: ((String) -> Unit)? = null

    /** The single bridge, created on first use with the given Context. */
    @Synchronized
    fun bridge(context: Context): TunnelBridge {
        // @Synchronized makes concurrent first calls create one bridge. The first caller's Context
        // is kept, and later Contexts are ignored.
        instance?.let { return it }
        return TunnelBridge(AndroidTunnelHost(context))
            .also { instance = it }
    }

    /** Forwards [reason] to [endListener], if one is set. */
    fun sessionEnded(reason: String) {
        // The listener runs on the caller's thread, and nothing happens when none is set.
        endListener?.invoke(reason)
    }

    /** Thread factory of [sessions]. */
    @JvmStatic
    fun newSessionThread(runnable: Runnable) = Thread(runnable, "freenet-vpn-session")

    /** Thread factory of [teardown]. */
    @JvmStatic
    fun newTeardownThread(runnable: Runnable) = Thread(runnable, "freenet-vpn-teardown")
}
