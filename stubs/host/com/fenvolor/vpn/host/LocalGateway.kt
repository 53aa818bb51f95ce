// Stands in for a report gateway that a developer serves on this machine and adds through the
// debug hosts file: `tls` speaks TLS with a self-signed certificate that the JDK's keytool makes at
// run time; `silent` accepts connections and never answers, so an exchange stays open.
package com.fenvolor.vpn.host

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

object LocalGateway {
    /** Starts a server of [kind] on [port] of this machine (0: a free one) and returns its port. */
    fun start(kind: String, port: Int = 0): Int {
        val server = when (kind) {
            "tls" -> selfSigned().serverSocketFactory.createServerSocket(port)
            "silent" -> ServerSocket(port)
            else -> error("unknown server $kind")
        }
        thread(isDaemon = true, name = "local-gateway-$kind") {
            val held = ArrayList<Socket>()
            while (true) {
                val socket = server.accept()
                held += socket
                // A TLS client gets only the handshake, and then the connection closes without any
                // request being read or answered, where a serving gateway would answer.
                if (socket is SSLSocket) thread(isDaemon = true) {
                    runCatching { socket.startHandshake() }
                    socket.close()
                }
            }
        }
        return server.localPort
    }

    private fun selfSigned(): SSLContext {
        val store = File.createTempFile("gateway", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "EC",
            "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "gateway").redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "gateway".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "gateway".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
