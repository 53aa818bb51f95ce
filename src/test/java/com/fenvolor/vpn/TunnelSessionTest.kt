/*
 * Robolectric tests that drive the tunnel method channel through MainActivity's Flutter engine.
 * They check VPN consent, the start, inspect and stop life of a session, sessions ended from the
 * notification or by revoke, orphan recovery across activity recreation, and network and
 * foreign-VPN pushes. Every channel call goes through call, which keeps settling while it feeds
 * Robolectric's queue of started services to runServices, because Robolectric does not run started
 * services by itself. One ServiceController is kept in service and reused for each start command
 * until the service stops itself, so a session's commands reach the same instance. dart records
 * pushes from the host; recreate must rebuild it together with screen.
 */
package com.fenvolor.vpn

import android.app.Activity
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import com.elnonix.vpn.core.OtherVpnWatch
import com.elnonix.vpn.core.PhysicalNetwork
import com.fenvolor.vpn.host.HostNetworks
import com.fenvolor.vpn.host.ShadowTunBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TunnelSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A var because recreate swaps in the controller of the recreated activity.
     */
    private var screen: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private var dart = Dart(screen.get())
    /**
     * Null until a service is first started; afterwards it holds the controller that runServices
     * reuses, and tests read the running service from it.
     */
    private var service: ServiceController<Service>? = null

    /**
     * Builds one authenticated SOCKS inbound whose defaults agree with spec, so the app accepts
     * it; each parameter breaks one rule. For example, more = ",{}" appends a second, empty
     * inbound and start answers vpn_config_extra_inbound.
     */
    private fun config(port: Int = PORT, pass: String = PASS, listen: String = "", auth: String = "password", more: String = "") =
        """{"inbounds":[{"protocol":"socks","port":$port,"listen":"$listen","settings":{"auth":"$auth",
        "accounts":[{"user":"$USER","pass":"$pass"}]}}$more]}"""

    /**
     * The start arguments. socksPort, socksUser and socksPassword must match the inbound in
     * config, which is why config(pass = "other") is refused as vpn_config_credentials_mismatch.
     */
    private fun spec(session: String, config: String = config(), port: Int = PORT, routes: List<String> = listOf("10.0.0.0/8")) =
        mapOf("session" to session, "config" to config, "socksPort" to port, "socksUser" to USER, "socksPassword" to PASS, "routes" to routes)

    /** Calls the tunnel channel while Android runs the services the app starts. */
    private fun call(method: String, args: Any? = null, waitMs: Long = 30_000): Dart.Reply {
        val reply = Dart.Reply()
        screen.get().flutterEngine.dartExecutor.dartCall(TUNNEL, method, args, reply)
        // Services are run on every poll, not once, because start only completes after the VPN
        // service started by the app has handled its intent.
        Dart.settle(waitMs) { runServices(); reply.done }
        return reply
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // A controller is reused only while its service has not stopped itself; once stopped,
            // the next intent builds and creates a fresh service, as the platform would.
            val controller = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            // Flags 0 and start id 1 on every command; the returned controller is kept for the
            // next intent.
            service = controller.withIntent(intent).startCommand(0, 1)
        }
    }

    private fun started(session: String): Map<*, *> {
        // A null prepare result means consent is already held, so start goes straight to the
        // tunnel without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val snapshot = call("start", spec(session)).value as Map<*, *>
        for (part in listOf("engineRunning", "tunEstablished", "forwarderRunning")) assertEquals(part, true, snapshot[part])
        return snapshot
    }

    private fun stopped(session: String) = assertEquals(true, (call("stop", mapOf("session" to session)).value as Map<*, *>)["released"])

    private fun recreate() {
        // Later channel calls reach the new activity's engine, and pushes are read from the Dart
        // helper built for it.
        screen = screen.recreate()
        dart = Dart(screen.get())
    }

    @Test
    fun prepareAsksForConsentOnce() {
        // The short wait lets prepare open the consent activity; the reply stays pending until the
        // result is delivered below.
        val pending = call("prepare", waitMs = 200)
        val sheet = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(sheet.intent, Activity.RESULT_CANCELED, null)
        Dart.settle(1000) { pending.done }
        assertEquals(false, pending.value)
        val granted = call("prepare", waitMs = 200)
        // Consent is marked granted before RESULT_OK is delivered, so the next prepare answers
        // true without asking again.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Dart.settle(1000) { granted.done }
        assertEquals(true, granted.value)
        assertEquals(true, call("prepare").value)
        // With consent needed again and the activity finishing, prepare answers false.
        ShadowVpnService.setPrepareResult(android.content.Intent())
        screen.get().finish()
        assertEquals(false, call("prepare").value)
    }

    @Test
    fun startInspectStopAndStartAgain() {
        ShadowVpnService.setPrepareResult(null)
        // Each malformed config is paired with the error code start must return: unparsable text,
        // a second inbound, a listener on all interfaces, no authentication, and a password that
        // differs from the spec.
        val refused = mapOf("{" to "vpn_config_unreadable", config(more = ",{}") to "vpn_config_extra_inbound",
            config(listen = "0.0.0.0") to "vpn_config_public_inbound", config(auth = "noauth") to "vpn_config_unauthenticated",
            config(pass = "other") to "vpn_config_credentials_mismatch")
        for ((text, code) in refused) assertEquals(code, call("start", spec("bad", text)).code)
        // Routes are refused for a prefix above 32, a missing prefix, three octets, or an empty
        // list.
        for ((routes, code) in listOf(listOf("10.0.0.0/33") to "vpn_route_invalid", listOf("10.0.0.0") to "vpn_route_invalid",
            listOf("10.0.0/8") to "vpn_route_not_ipv4", emptyList<String>() to "vpn_routes_empty")) {
            assertEquals(code, call("start", spec("bad", routes = routes)).code)
        }
        // Port 80 agrees between config and spec, so validation passes, but the native start fails
        // with vpn_native_failed.
        assertEquals("vpn_native_failed", call("start", spec("bad", config(port = 80), port = 80)).code)

        val first = started("a1")
        val tun = ShadowTunBuilder.established!!
        val address = tun.link.linkAddresses.single()
        // The tun address has a /30 prefix, and the single DNS server sits one above it in the
        // last byte. For example, an address ending .1 gives a DNS server ending .2 (Byte plus 1
        // widens to Int).
        assertEquals(30, address.prefixLength)
        assertEquals(address.address.address[3] + 1, tun.link.dnsServers.single().address[3].toInt())
        assertEquals("10.0.0.0/8", tun.link.routes.single().destination.toString())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // While the session runs, the active network carries the VPN transport.
        assertTrue(cm.getNetworkCapabilities(cm.activeNetwork)!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
        val foreground = shadowOf(service!!.get()).lastForegroundNotification
        // The foreground notification has one action, whose PendingIntent carries the STOP action
        // for the service.
        assertEquals("com.elnonix.vpn.action.STOP", shadowOf(foreground.actions.single().actionIntent).savedIntent.action)

        val inspected = call("inspect", mapOf("session" to "a1")).value as Map<*, *>
        // Each snapshot carries a revision that grows, so inspect after start reports a larger
        // one.
        assertTrue(inspected["revision"] as Long > first["revision"] as Long)

        val stop = call("stop", mapOf("session" to "a1")).value as Map<*, *>
        assertEquals(true, stop["released"])
        assertTrue((stop["stages"] as Map<*, *>).keys.containsAll(listOf("start.total", "stop.tun", "stop.config")))
        // The tun device file disappears after stop answers, so the test waits for it before
        // asserting.
        Dart.settle(500) { !tun.device.exists() }
        assertFalse(tun.device.exists())
        assertFalse(cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
        // Binding the SOCKS port throws if the listener were still open, so this proves stop
        // released it.
        ServerSocket().use { it.bind(InetSocketAddress("127.0.0.1", PORT)) }
        assertEquals(0, File(app.noBackupFilesDir, "native-tunnel").list()!!.size)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // A stopped session is forgotten, and a new session can then start and stop on the same
        // service controller path.
        assertEquals("vpn_session_unknown", call("inspect", mapOf("session" to "a1")).code)
        started("a2")
        stopped("a2")
    }

    @Test
    fun notificationStopAndRevokeEndTheSession() {
        started("n1")
        // Fires the notification's stop action; settling runs services because the PendingIntent
        // delivers an intent to the service.
        shadowOf(service!!.get()).lastForegroundNotification.actions.single().actionIntent.send()
        Dart.settle(2000) { runServices(); shadowOf(service!!.get()).isStoppedBySelf }
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // Stop still answers released for a session that the notification already ended.
        stopped("n1")
        started("n2")
        (service!!.get() as VpnService).onRevoke()
        stopped("n2")
        // Only the sessionEnded pushes are compared, and they carry the reasons in the order the
        // sessions ended.
        assertEquals(listOf("notification", "revoked"), dart.pushes.filter { it.first == "sessionEnded" }.map { it.second })
    }

    @Test
    fun orphanRecoveryAfterRecreate() {
        started("o1")
        recreate()
        // After recreation, adopting the orphan under the name it was started with is refused as a
        // reused ticket; a fresh name adopts it and inspect then sees the engine running.
        assertEquals("vpn_ticket_reused", call("adoptOrphan", mapOf("session" to "o1")).code)
        assertEquals(true, call("adoptOrphan", mapOf("session" to "o2")).value)
        assertEquals(true, (call("inspect", mapOf("session" to "o2")).value as Map<*, *>)["engineRunning"])
        recreate()
        // After a second recreation, releaseOrphan ends the adopted session, so its name is no
        // longer known.
        assertEquals(true, call("releaseOrphan").value)
        assertEquals("vpn_session_unknown", call("inspect", mapOf("session" to "o2")).code)
    }

    @Test
    fun networkAndForeignVpnPushes() {
        // The watchers register once per process; Robolectric drops the callbacks between tests.
        for (watch in listOf(PhysicalNetwork, OtherVpnWatch)) ReflectionHelpers.setField(watch, "registered", false)
        recreate()
        // The generation is read after recreate and before any report, so the expected pushes
        // count up from here.
        val generation = PhysicalNetwork.generation()
        HostNetworks.physical(NetworkCapabilities.TRANSPORT_WIFI, validated = true, unmetered = false)
        Dart.settle(200) { false }
        // The repeated, identical Wi-Fi report adds no push: three reports yield only the two
        // networkChanged pushes expected below.
        HostNetworks.physical(NetworkCapabilities.TRANSPORT_WIFI, validated = true, unmetered = false)
        HostNetworks.physical(NetworkCapabilities.TRANSPORT_CELLULAR, validated = false, unmetered = false)
        HostNetworks.foreignVpn(true)
        Dart.settle(200) { false }
        assertEquals(true, call("foreignVpn").value)
        HostNetworks.foreignVpn(false)
        started("v1")
        // The app's own VPN session is not reported as foreign, and no foreignVpnChanged push
        // follows it.
        assertEquals(false, call("foreignVpn").value)
        stopped("v1")
        Dart.settle(200) { false }
        // The whole push list is compared, so order and the absence of extra pushes are both
        // checked.
        assertEquals(listOf("networkChanged" to generation + 1, "networkChanged" to generation + 2,
            "foreignVpnChanged" to true, "foreignVpnChanged" to false), dart.pushes)
    }

    private companion object {
        const val TUNNEL = "com.elnonix.vpn/tunnel"
        const val PORT = 10818
        const val USER = "freenetTestUser01"
        const val PASS = "freenetTestPass0001"
    }
}
