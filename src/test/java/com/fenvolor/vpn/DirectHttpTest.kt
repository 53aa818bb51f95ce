/*
 * Exercises DirectHttp against an HttpServer on a free local port whose handler picks its reply
 * from the query. With n=<count> it returns that many zero bytes, with slow it blocks until the
 * release latch opens, with later it answers 503 with Retry-After 120, and otherwise it echoes the
 * request body and Content-Type. The client's connection factory counts each connection in opened,
 * so a test can prove a request was refused before any socket existed. send turns DirectHttp's
 * callback into a CompletableFuture, and code gives a Failure's code, or null for a Reply.
 */
package com.fenvolor.vpn

import com.elnonix.vpn.core.DirectHttp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** DirectHttp's rules against a cleartext server on this machine. */
class DirectHttpTest {
    private val release = CountDownLatch(1)
    private var opened = 0
    private val server = HttpServer.create(InetSocketAddress(0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty()
            val body = when {
                query.startsWith("n=") -> ByteArray(query.substring(2).toInt())
                query == "slow" -> { release.await(10, TimeUnit.SECONDS); ByteArray(0) }
                else -> exchange.requestBody.readBytes()
            }
            exchange.responseHeaders.add("Content-Type", exchange.requestHeaders.getFirst("Content-Type") ?: "text/plain")
            if (query == "later") exchange.responseHeaders.add("Retry-After", "120")
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked transfer.
            exchange.sendResponseHeaders(if (query == "later") 503 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}/"

    /**
     * Only localhost is an allowed host; with cleartext = false the plain http base URL is
     * refused, which is the first case below.
     */
    private fun client(cleartext: Boolean = true) = DirectHttp({ opened++; it.openConnection(Proxy.NO_PROXY) as HttpURLConnection },
        null, setOf("localhost"), cleartext)

    private fun send(http: DirectHttp, id: String, url: String, method: String = "GET",
                     headers: Map<String, String> = emptyMap(), body: ByteArray? = null): CompletableFuture<DirectHttp.Outcome> =
        CompletableFuture<DirectHttp.Outcome>().also { http.submit(DirectHttp.Request(id, method, url, headers, body, 5000), it::complete) }

    private fun code(future: CompletableFuture<DirectHttp.Outcome>) =
        (future.get(10, TimeUnit.SECONDS) as? DirectHttp.Outcome.Failure)?.code

    @After
    fun stop() {
        // Opening the latch first releases any handler still parked on ?slow before the server
        // stops.
        release.countDown()
        server.stop(0)
    }

    @Test
    fun requestsAreCheckedBeforeAnyConnection() {
        val http = client()
        // Each of the nine requests breaks one rule: cleartext off, a host outside the set, a
        // non-http scheme, an unparsable URL, PUT, a body on GET, a POST over MAX_REQUEST_BYTES, a
        // forbidden header, and a header value carrying CR LF.
        val refused = listOf<() -> CompletableFuture<DirectHttp.Outcome>>(
            { send(client(cleartext = false), "a", base) },
            { send(http, "b", "https://elsewhere.example/") },
            { send(http, "c", "ftp://localhost/x") },
            { send(http, "d", "not a url") },
            { send(http, "e", base, method = "PUT") },
            { send(http, "f", base, body = ByteArray(1)) },
            { send(http, "g", base, method = "POST", body = ByteArray(DirectHttp.MAX_REQUEST_BYTES + 1)) },
            { send(http, "h", base, headers = mapOf("X-Forwarded-For" to "1")) },
            { send(http, "i", base, headers = mapOf("Cookie" to "a=1\r\nHost: evil")) },
        ).map { code(it()) }
        assertEquals(List(9) { "refused" }, refused)
        assertEquals(0, opened)
    }

    @Test
    fun repliesCarryStatusHeadersAndCappedBodies() {
        val http = client()
        // The lower-case method is accepted, and the echoed Content-Type comes back as contentType
        // with no retryAfter.
        val echoed = send(http, "a", base, "post", mapOf("Content-Type" to "application/json"), "{}".toByteArray())
            .get(10, TimeUnit.SECONDS) as DirectHttp.Outcome.Reply
        assertEquals(listOf(200, null, "application/json"), listOf(echoed.status, echoed.retryAfter, echoed.contentType))
        assertArrayEquals("{}".toByteArray(), echoed.body)
        val later = send(http, "b", "${base}?later").get(10, TimeUnit.SECONDS) as DirectHttp.Outcome.Reply
        assertEquals(listOf(503, "120", "text/plain"), listOf(later.status, later.retryAfter, later.contentType))
        // A body of exactly MAX_RESPONSE_BYTES arrives whole; one byte more fails as too_large.
        val full = send(http, "c", "${base}?n=${DirectHttp.MAX_RESPONSE_BYTES}").get(10, TimeUnit.SECONDS)
        assertEquals(DirectHttp.MAX_RESPONSE_BYTES, (full as DirectHttp.Outcome.Reply).body.size)
        assertEquals("too_large", code(send(http, "d", "${base}?n=${DirectHttp.MAX_RESPONSE_BYTES + 1}")))
    }

    @Test
    fun parallelCallsAreLimitedAndIdsUnique() {
        val http = client()
        // Fills MAX_PARALLEL - 1 slots with requests s1 upward, all held by the slow handler.
        val slow = (1 until DirectHttp.MAX_PARALLEL).map { send(http, "s$it", "${base}?slow") }
        // A duplicate id is refused without taking a slot, which is why s0 can still start next.
        assertEquals("duplicate", code(send(http, "s1", base)))
        val last = send(http, "s0", "${base}?slow")
        // With all MAX_PARALLEL slots held, any further id is refused as busy.
        assertEquals("busy", code(send(http, "x", base)))
        release.countDown()
        (slow + last).forEach { assertEquals(200, (it.get(10, TimeUnit.SECONDS) as DirectHttp.Outcome.Reply).status) }
        // Once the first s1 has finished, its id can be used again.
        assertEquals(200, (send(http, "s1", base).get(10, TimeUnit.SECONDS) as DirectHttp.Outcome.Reply).status)
        // A port bound and then closed has nothing listening, so the connection fails as offline.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("offline", code(send(http, "o", "http://localhost:$closed/")))
    }
}
