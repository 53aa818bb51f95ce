/*
 * Fetches the account status over HTTPS from a fixed API host, trusting only certificates that
 * chain to the bundled roots. open turns the caller's absolute deadline into the connect timeout.
 * It also schedules a watchdog that disconnects the connection at that same deadline, which bounds
 * the whole request. The returned StatusResponse carries the body stream and a cleanup action that
 * cancels the watchdog and disconnects.
 */
package com.elnonix.vpn.core

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

internal class HttpsStatusTransport(private val context: Context) : StatusTransport {
  private val watchdog =
    Executors.newSingleThreadScheduledExecutor { newWatchdogThread(it) }

  override fun open(session: NoticeSession, deadline: Long): StatusResponse {
    // Remaining time in ms, clamped to at least 1: a deadline 2500 ms away gives 2500, and one
    // already passed gives 1 rather than 0, which would mean no connect timeout.
    val timeout = (deadline - System.currentTimeMillis()).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    val query = "user_id=${session.uid}&client=${session.client}"
    val connection = URL("$API/webapp/api/status?$query").openConnection() as HttpsURLConnection
    connection.sslSocketFactory = pinnedContext().socketFactory
    connection.connectTimeout = timeout
    connection.readTimeout = READ_TIMEOUT_MS
    // A redirect comes back as its 3xx code with the error stream instead of being followed.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Cookie", session.cookie)
    connection.setRequestProperty("Accept", "application/json")

    // Drops the connection once the deadline has passed.
    val watchdogTask = watchdog.schedule({ connection.disconnect() }, timeout.toLong(), TimeUnit.MILLISECONDS)
    val cleanup = {
      cancelAndDisconnect(watchdogTask, connection)
    }

    val code = try {
      connection.responseCode
    } catch (error: IOException) {
      // The caller never receives the cleanup when the request fails, so it runs here before the
      // exception is rethrown.
      cleanup()
      throw error
    }
    val body =
      when (code) {
        // Any non-200 code reads the error stream, or an empty body if there is none.
        200 -> connection.inputStream
        else -> connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
      }
    return StatusResponse(code, body, cleanup)
  }

  // Trusts only the root certificates bundled in the assets.
  private fun pinnedContext(): SSLContext {
    val factory = CertificateFactory.getInstance("X.509")
    val anchors = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
    // The trust store is rebuilt on every open; each PEM file may hold several certificates,
    // stored under the file name plus their index.
    for (file in listOf("isrg-root-x1.pem", "isrg-root-x2.pem")) {
      context.assets.open("flutter_assets/assets/ca/$file").use { pem ->
        factory.generateCertificates(pem).forEachIndexed { index, certificate ->
          anchors.setCertificateEntry("$file-$index", certificate)
        }
      }
    }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(anchors) }
    return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
  }

  companion object {
    private const val API = "https://api.vpn.example"
    private const val READ_TIMEOUT_MS = 3_000

    @JvmStatic
    fun newWatchdogThread(runnable: Runnable): Thread =
      Thread(runnable, "freenet-notice-watchdog").apply { isDaemon = true }

    @JvmStatic
    fun cancelAndDisconnect(watchdogTask: ScheduledFuture<*>, connection: HttpsURLConnection) {
      // false: a watchdog task already running is not interrupted; the disconnect below happens
      // either way.
      watchdogTask.cancel(false)
      connection.disconnect()
    }
  }
}
