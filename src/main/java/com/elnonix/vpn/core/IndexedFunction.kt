/*
 * Wraps one of three deferred calls as a Kotlin function value. Index 0 and 1 pass both fields to
 * a static helper on another class, and any other index runs a regex search; each field is cast to
 * the type its target expects.
 */
package com.elnonix.vpn.core

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ScheduledFuture
import javax.net.ssl.HttpsURLConnection

class IndexedFunction(
    val index: Int,
    val first: Any?,
    val second: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        // If a field does not match the type its index expects, the cast throws ClassCastException
        // here.
        return when (index) {
            0 -> HttpsStatusTransport.cancelAndDisconnect(
                first as ScheduledFuture<*>, second as HttpsURLConnection
            )
            1 -> ReportChannel.gatherEnvironment(
                first as ReportChannel, second as MethodChannel.Result
            )
            // Null when nothing matches from position 0 onward.
            else -> (first as Regex).find(second as String)
        }
    }
}
