package com.elnonix.vpn.core

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture

/**
 * One Runnable for several deferred calls. `index` picks the target and `first`/`second` are cast
 * to its argument types, so a mismatched pair throws ClassCastException in run(). Any index
 * outside 0..5 replies with the list.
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
                first as CompletableFuture<Boolean>, second as NativeTunnelSession
            )
            2 -> NativeTunnelRuntime.completeWithAction(
                first as CompletableFuture<Any?>, second as () -> Any?
            )
            3 -> NoticeChannel.deliverResult(first, second as MethodChannel.Result)
            4 -> (first as MethodChannel.Result).success(second as Map<*, *>)
            5 -> (first as MethodChannel.Result).error(
                (second as kotlin.jvm.internal.Ref.ObjectRef<*>).element as String, null, null
            )
            else -> (first as MethodChannel.Result).success(second as ArrayList<*>)
        }
    }
}
