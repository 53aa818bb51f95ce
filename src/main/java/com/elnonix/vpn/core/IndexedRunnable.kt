package com.elnonix.vpn.core

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import l0.a_2

/**
 * One Runnable for several deferred calls. `index` picks the target and `first`/`second` are cast
 * to its argument types, so a mismatched pair throws ClassCastException in run(). Any index
 * outside 0..5 goes to replyWithList.
 */
class IndexedRunnable(
    val index: Int,
    val first: Any?,
    val second: Any?,
) : java.lang.Runnable {
    override fun run() {
        when (index) {
            0 -> FreeNetVpnChannel.notifySessionEnded(
                first as FreeNetVpnChannel, second as String
            )
            1 -> NativeTunnelRuntime.cleanupAndComplete(
                first as CompletableFuture<*>, second as NativeTunnelSession
            )
            2 -> NativeTunnelRuntime.completeWithAction(
                first as CompletableFuture<*>, second as a_2
            )
            3 -> NoticeChannel.deliverResult(first, second as MethodChannel.Result)
            4 -> ReportChannel.replyWithMap(
                first as MethodChannel.Result, second as Map<*, *>
            )
            5 -> ReportChannel.replyPickError(
                first as MethodChannel.Result, second as kotlin.jvm.internal.n_2
            )
            else -> ReportChannel.replyWithList(first as MethodChannel.Result, second as ArrayList<*>)
        }
    }
}
