package com.elnonix.vpn.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory

/**
 * Direct HTTP transport for report requests. Scheme, host, method, body size and
 * headers are validated before any I/O; connections come from the injected [open]
 * function, and each exchange runs on a daemon pool while a watchdog enforces its
 * hard deadline.
 */
internal class DirectHttp(
    private val open: (URL) -> HttpURLConnection,
    private val tls: SSLSocketFactory?,
    private val hosts: Set<String>,
    private val allowCleartext: Boolean = false,
) {
    /** The result of a request: a reply or a failure code. */
    sealed class Outcome {
        /** [body] is the response, capped at [MAX_RESPONSE_BYTES]. */
        class Reply(val status: Int, val retryAfter: String?, val contentType: String?, val body: ByteArray) : Outcome()
        class Failure(val code: String) : Outcome()
    }

    /** A request to send; [timeoutMs] is clamped to the allowed range. */
    class Request(val id: String, val method: String, val url: String,
                  val headers: Map<String, String>, val body: ByteArray?, val timeoutMs: Int)

    /** One in-flight exchange: its live connection (disconnecting it fails a
     *  blocked read or write) and its cancellation and timeout flags. */
    class Call {
        @Volatile var connection: HttpURLConnection? = null
        val cancelled = AtomicBoolean(false)
        // Set on deadline expiry, so the failure classifies to FAIL_TIMEOUT
        // rather than FAIL_CANCELLED.
        val timedOut = AtomicBoolean(false)
        @Volatile var timer: ScheduledFuture<*>? = null

        fun abort() {
            // This can run from the watchdog, cancel and the worker at the same time. Errors from
            // disconnect are ignored.
            try { connection?.disconnect() } catch (_: Throwable) {}
        }
    }

    private val inflight = ConcurrentHashMap<String, Call>()

    // Daemon worker threads that run the exchanges.
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        newPoolThread(r)
    }

    // One daemon thread fires each call's hard deadline; cancelled timers are
    // removed from the queue at once.
    private val watchdog = ScheduledThreadPoolExecutor(1) { r ->
        newWatchdogThread(r)
    }.apply { removeOnCancelPolicy = true }

    fun submit(request: Request, done: (Outcome) -> Unit) {
        val call = Call()
        // The limit is checked before the id is registered. A caller over MAX_PARALLEL gets
        // FAIL_BUSY through done on its own thread, before anything is scheduled.
        if (inflight.size >= MAX_PARALLEL) {
            done.invoke(Outcome.Failure(FAIL_BUSY)); return
        }
        // An id stays taken only while its call is in flight. A second submit with the same id is
        // refused, but the id can be reused once the first call ends.
        if (inflight.putIfAbsent(request.id, call) != null) {
            done.invoke(Outcome.Failure(FAIL_DUPLICATE)); return
        }
        // For example, 50 becomes 100 and 300000 becomes 120000.
        val timeoutMs = request.timeoutMs.coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        try {
            // The deadline marks the call as timed out before aborting it, so
            // execute() classifies the failure as a timeout.
            call.timer = watchdog.schedule(Runnable {
                abortTimedOut(call)
            }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            pool.execute {
                val outcome = try {
                    execute(request, call, timeoutMs)
                } catch (t: Throwable) {
                    Outcome.Failure(classify(t, call))
                } finally {
                    // Disarm the deadline, free the slot and release the connection.
                    call.timer?.cancel(false)
                    // The two-argument remove drops the entry only if it still maps to this call,
                    // so it never removes a newer call registered under the same id.
                    inflight.remove(request.id, call)
                    call.abort()
                }
                // This runs after the slot is freed, so done may resubmit the same id. An
                // exception thrown by the callback is swallowed so it cannot kill the worker
                // thread.
                try { done.invoke(outcome) } catch (_: Throwable) {}
            }
        } catch (t: Throwable) {
            // Scheduling or dispatch was rejected: free the slot and answer at once.
            call.timer?.cancel(false)
            inflight.remove(request.id, call)
            done.invoke(Outcome.Failure(FAIL_BUSY))
        }
    }

    fun cancel(id: String) {
        val call = inflight[id] ?: return
        call.cancelled.set(true)   // a queued pool task bails before dispatching
        call.abort()
    }

    private fun execute(request: Request, call: Call, timeoutMs: Int): Outcome {
        if (call.cancelled.get()) return Outcome.Failure(FAIL_CANCELLED)
        val parsed = try { URL(request.url) } catch (t: Throwable) { return Outcome.Failure(FAIL_REFUSED) }
        // Only https, or http when cleartext is explicitly allowed.
        val scheme = parsed.protocol?.lowercase()
        if (scheme != "https" && (!allowCleartext || scheme != "http")) return Outcome.Failure(FAIL_REFUSED)
        val host = parsed.host?.lowercase() ?: ""
        // Matching is done on the lowercased host, so entries in hosts must be lowercase. The port
        // is not checked.
        if (host.isEmpty() || host !in hosts) return Outcome.Failure(FAIL_REFUSED)
        val method = request.method.uppercase()
        val body = request.body
        if (method != "GET" && method != "POST") return Outcome.Failure(FAIL_REFUSED)
        if (method == "GET" && body != null) return Outcome.Failure(FAIL_REFUSED)
        if (body != null && body.size > MAX_REQUEST_BYTES) return Outcome.Failure(FAIL_REFUSED)
        // Every header must be allowlisted and its value free of CR/LF; checked
        // before any I/O.
        val safeHeaders = LinkedHashMap<String, String>()
        for ((name, value) in request.headers) {
            if (name.lowercase() !in ALLOWED_REQUEST_HEADERS) return Outcome.Failure(FAIL_REFUSED)
            if (value.any { it == '\r' || it == '\n' }) return Outcome.Failure(FAIL_REFUSED)
            safeHeaders[name] = value
        }
        val connection = open.invoke(parsed)
        call.connection = connection
        // A cancel or deadline that fired before the connection was assigned had
        // nothing to abort, so check the flags again before any I/O.
        if (call.cancelled.get()) return Outcome.Failure(FAIL_CANCELLED)
        if (call.timedOut.get()) return Outcome.Failure(FAIL_TIMEOUT)
        // With tls null, or for a plain http connection, the connection keeps its default socket
        // factory.
        if (connection is HttpsURLConnection) tls?.let { connection.sslSocketFactory = it }
        connection.requestMethod = method
        connection.instanceFollowRedirects = false   // 3xx is relayed, not followed
        connection.useCaches = false
        // For example, timeoutMs 5000 gives a 5000 ms connect timeout and 60000 gives 15000. The
        // read timeout applies per read, so the watchdog enforces the total deadline.
        connection.connectTimeout = minOf(CONNECT_TIMEOUT_MS, timeoutMs)
        connection.readTimeout = timeoutMs
        for ((name, value) in safeHeaders) connection.setRequestProperty(name, value)
        if (body != null) {
            connection.doOutput = true
            // Fixed-length mode sends Content-Length and streams the body instead of buffering it
            // inside the connection.
            connection.setFixedLengthStreamingMode(body.size)
            // Stream the body in WRITE_CHUNK pieces, checking cancellation and
            // the deadline between chunks.
            connection.outputStream.use { out ->
                var offset = 0
                while (offset < body.size) {
                    if (call.cancelled.get()) return Outcome.Failure(FAIL_CANCELLED)
                    if (call.timedOut.get()) return Outcome.Failure(FAIL_TIMEOUT)
                    val n = minOf(WRITE_CHUNK, body.size - offset)
                    out.write(body, offset, n)
                    offset += n
                }
            }
        }
        val status = connection.responseCode
        val reply = readCapped(
            if (status >= 400) connection.errorStream else connection.inputStream,
        ) ?: return Outcome.Failure(FAIL_TOO_LARGE)
        // A cancel that arrives while the body is being read discards the reply.
        if (call.cancelled.get()) return Outcome.Failure(FAIL_CANCELLED)
        return Outcome.Reply(status, connection.getHeaderField("Retry-After"),
            connection.contentType, reply)
    }

    /** Reads the whole stream, or returns null once it exceeds [MAX_RESPONSE_BYTES]. */
    private fun readCapped(stream: InputStream?): ByteArray? {
        // A missing stream, for example no error body on a 4xx or 5xx, becomes an empty body, not
        // a failure.
        if (stream == null) return ByteArray(0)
        stream.use { s ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                // The check runs before the write, so a body of exactly MAX_RESPONSE_BYTES is
                // returned and one byte more returns null.
                if (out.size() + n > MAX_RESPONSE_BYTES) return null
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    /** Cancels every in-flight call and shuts down both executors. */
    fun close() {
        // Iterating the concurrent map while finishing calls remove entries does not throw.
        for ((id, _) in inflight) cancel(id)
        watchdog.shutdownNow()
        pool.shutdownNow()
    }

    companion object {
        /** The maximum number of calls in flight at once. */
        const val MAX_PARALLEL = 4

        private const val MIN_TIMEOUT_MS = 100
        private const val MAX_TIMEOUT_MS = 120_000
        private const val CONNECT_TIMEOUT_MS = 15_000
        // The request body is written in chunks of this size so cancellation and
        // the deadline can be checked between them.
        private const val WRITE_CHUNK = 16_384   // 16 KB

        const val MAX_REQUEST_BYTES = 14 * 1024 * 1024   // 14 MB
        const val MAX_RESPONSE_BYTES = 64 * 1024         // 64 KB

        /** Request headers that may be forwarded; any other header is refused. */
        val ALLOWED_REQUEST_HEADERS = setOf(
            "accept", "content-type", "cookie", "idempotency-key", "origin",
            "referer", "user-agent", "x-csrf-token", "x-report-anonymous",
            "x-report-contract",
        )

        const val FAIL_REFUSED = "refused"
        const val FAIL_BUSY = "busy"
        const val FAIL_DUPLICATE = "duplicate"
        const val FAIL_CANCELLED = "cancelled"
        const val FAIL_TIMEOUT = "timeout"
        const val FAIL_TLS = "tls"
        const val FAIL_OFFLINE = "offline"
        const val FAIL_IO = "io"
        const val FAIL_TOO_LARGE = "too_large"

        @JvmStatic
        fun newPoolThread(r: Runnable): Thread =
            Thread(r, "acme-report-direct").apply { isDaemon = true }

        @JvmStatic
        fun newWatchdogThread(r: Runnable): Thread =
            Thread(r, "acme-report-direct-timer").apply { isDaemon = true }

        @JvmStatic
        fun abortTimedOut(call: Call) {
            call.timedOut.set(true)
            call.abort()
        }
    }

    /**
     * Order matters. Aborting a connection usually surfaces as a SocketException, so the cancelled
     * and timedOut flags must be checked first or the failure would be classified as offline.
     */
    private fun classify(t: Throwable, call: Call): String = when {
        call.cancelled.get() -> FAIL_CANCELLED
        call.timedOut.get() -> FAIL_TIMEOUT   // the deadline aborted this call
        t is SocketTimeoutException -> FAIL_TIMEOUT
        t is SSLException -> FAIL_TLS
        t.cause is SSLException -> FAIL_TLS
        t is CertificateException -> FAIL_TLS
        t.cause is CertificateException -> FAIL_TLS
        t is UnknownHostException -> FAIL_OFFLINE
        t is ConnectException -> FAIL_OFFLINE
        t is NoRouteToHostException -> FAIL_OFFLINE
        // ConnectException and NoRouteToHostException are SocketException subclasses, so this
        // catches the remaining socket errors.
        t is SocketException -> FAIL_OFFLINE
        else -> FAIL_IO
    }
}
