/*
 * Serves a Flutter method channel with three calls that arm a notice ledger, commit a snapshot to
 * it and disarm it; the ledger is obtained once from the context. onMethodCall only picks the work
 * and passes it to offload, which queues it on one executor. Once detach has shut that executor
 * down, every later call is answered at once with notice_detached, so an instance cannot be
 * attached and used again. The companion holds the ledger calls, a runner that catches any throw
 * and posts the outcome to the main looper, and the mapping of that outcome to a success or an
 * error reply.
 */
package com.elnonix.vpn.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Канал `com.elnonix.vpn/notices`: arm / commitSnapshot / disarm над [NoticeLedger].
 *
 * Работа с полкой идёт на одном фоновом потоке, ответ отдаётся на главном.
 */
class NoticeChannel(context: Context) : MethodChannel.MethodCallHandler {

    private val ledger = NoticeLedgers.of(context)
    private val main = Handler(Looper.getMainLooper())
    /** A single thread keeps arm, commit and disarm in call order. */
    private val worker = Executors.newSingleThreadExecutor(ThreadFactoryAdapter(5))
    /**
     * Null until attach and again after detach. detach removes the handler before clearing this
     * field, so no new call reaches the instance.
     */
    private var channel: MethodChannel? = null

    fun attach(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        // Queued work still finishes, so an accepted commit is not lost.
        worker.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "arm" -> offload(result, NoticeSupplier(this, uidOf(call), call.argument<String>("cookie"), 0))
            "commitSnapshot" -> offload(result, NoticeSupplier(this, uidOf(call), call.argument<String>("json"), 1))
            "disarm" -> offload(result, TunnelAction(1, this))
            else -> result.notImplemented()
        }
    }

    /** The codec gives Integer or Long depending on size; anything else counts as missing. */
    private fun uidOf(call: MethodCall): Long? = (call.argument<Any>("uid") as? Number)?.toLong()

    private fun offload(result: MethodChannel.Result, work: () -> Any?) {
        try {
            worker.execute(OffloadTask(work, this, result, 3))
        } catch (e: RejectedExecutionException) {
            // execute throws this after detach has shut the executor down. The error is then sent
            // right away on the calling thread, and nothing is queued.
            result.error("notice_detached", null, null)
        }
    }

    companion object {
        const val CHANNEL = "com.elnonix.vpn/notices"

        /** Bad uid or cookie throws IllegalArgumentException("notice_session_invalid"). */
        @JvmStatic
        fun arm(channel: NoticeChannel, uid: Long?, text: String?): Any? {
            // A null uid becomes 0 and a null cookie becomes an empty string, so the ledger's own
            // checks decide whether they are refused.
            channel.ledger.arm(uid ?: 0L, text.orEmpty())
            return null
        }

        /** Replies the committed events and revision, or null when the JSON, snapshot or uid is refused. */
        @JvmStatic
        fun commitSnapshot(channel: NoticeChannel, uid: Long?, text: String?): Any? {
            val committed = channel.ledger.commitSnapshotJson(uid ?: 0L, text.orEmpty()) ?: return null
            // Each event becomes a plain map of strings that the standard codec can send. Example:
            // a commit at revision 3 with one event replies {revision: 3, events: [{id, title,
            // body, link}]}.
            return mapOf(
                "revision" to committed.revision,
                "events" to committed.events.map {
                    mapOf("id" to it.id, "title" to it.title, "body" to it.body, "link" to it.link)
                },
            )
        }

        @JvmStatic
        fun disarm(channel: NoticeChannel): Any? {
            channel.ledger.disarm()
            return null
        }

        /** Worker body: a throw is handed to the main thread as the value and replied as an error. */
        @JvmStatic
        fun runOffloaded(supplier: () -> Any?, channel: NoticeChannel, result: MethodChannel.Result) {
            // Catching Throwable rather than only Exception means even an Error reaches the main
            // thread as a reply. Otherwise it would end the worker thread and leave the call
            // unanswered.
            val value = try {
                supplier()
            } catch (e: Throwable) {
                e
            }
            channel.main.post(IndexedRunnable(3, value, result))
        }

        @JvmStatic
        fun deliverResult(value: Any?, result: MethodChannel.Result) {
            if (value is Throwable) {
                // The code is the message's prefix (e.g. "notice_session_invalid"), as in the tunnel
                // channel; any other message falls back to notice_failed.
                val code = value.message?.substringBefore(':')?.takeIf { it.startsWith("notice_") }
                result.error(code ?: "notice_failed", value.message, null)
            } else {
                result.success(value)
            }
        }

        @JvmStatic
        fun newWorkerThread(runnable: Runnable): Thread =
            Thread(runnable, "freenet-notices").apply { isDaemon = true }
    }
}
