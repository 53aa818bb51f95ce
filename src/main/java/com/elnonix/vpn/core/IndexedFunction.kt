package com.elnonix.vpn.core

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ScheduledFuture
import javax.net.ssl.HttpsURLConnection
import l0.a_2

/**
 * Same scheme as IndexedRunnable, returning the target's result. Every index other than 0 and 1
 * runs the pattern match.
 */
class IndexedFunction(
    val index: Int,
    val first: Any?,
    val second: Any?,
) : a_2 {
    override fun invoke(): Any? {
        return when (index) {
            0 -> HttpsStatusTransport.cancelAndDisconnect(
                first as ScheduledFuture<*>, second as HttpsURLConnection
            )
            1 -> ReportChannel.gatherEnvironment(
                first as ReportChannel, second as MethodChannel.Result
            )
            else -> {
                val regionHolder = first as p0.g_2
                val input = second as String
                val match = regionHolder.b.matcher(input)
                // Null when nothing matches from position 0 onward. Otherwise the matcher is
                // wrapped together with its input.
                if (!match.find(0)) null else p0.e_2(match, input)
            }
        }
    }
}
