// Stand-in for the platform's TUN device and its networks, which Robolectric lacks: a shadow of
// VpnService.Builder whose String forms go through the InetAddress forms, so the Builder keeps what the app
// sets, and whose establish() (null without consent, as on a device) hands out a descriptor of a file in the
// app's cache and makes the VPN network (this app as owner, the Builder's addresses, routes and DNS servers)
// the active network of ConnectivityManager until the descriptor is closed. HostNetworks changes networks the
// way the platform does: ShadowConnectivityManager.setNetworkCapabilities fires the matching callbacks.
package com.fenvolor.vpn.host

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    /**
     * InetAddress.getByName also accepts a host name and looks it up, where the platform's String
     * forms here and in the two methods below take only numeric addresses and throw
     * IllegalArgumentException for anything else.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val service = ReflectionHelpers.getField<VpnService>(real, "this\$0")
        if (VpnService.prepare(service) != null) return null
        val config = ReflectionHelpers.getField<VpnConfig>(real, "mConfig")
        val link = LinkProperties()
        link.interfaceName = "tun${HostNetworks.nextId}"
        ReflectionHelpers.getField<List<LinkAddress>>(real, "mAddresses").forEach { link.addLinkAddress(it) }
        ReflectionHelpers.getField<List<RouteInfo>>(real, "mRoutes").forEach { link.addRoute(it) }
        config.dnsServers.forEach { link.addDnsServer(InetAddress.getByName(it)) }
        // The descriptor opens an ordinary empty file, so no packets are routed through it, unlike
        // the kernel TUN interface that the platform's establish returns.
        val device = File(service.cacheDir, link.interfaceName!!).apply { createNewFile() }
        val network = HostNetworks.vpn(link, service.applicationInfo.uid)
        established = Tun(config.session, config.mtu, link, config.allowedApplications.orEmpty(), device)
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE, Handler(Looper.getMainLooper())) {
            HostNetworks.lose(network)
            device.delete()
        }
    }

    /** What the app set on the last established TUN device. */
    class Tun(val session: String?, val mtu: Int, val link: LinkProperties, val allowed: List<String>, val device: File)

    companion object {
        @Volatile var established: Tun? = null
    }
}

object HostNetworks {
    var nextId = 100
        private set
    private val physical = HashMap<Int, Network>()
    private var before: NetworkInfo? = null

    private fun manager() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    private fun capabilities(transport: Int, vararg extra: Int) = NetworkCapabilities().apply {
        addTransportType(transport)
        removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        for (capability in intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED) + extra) addCapability(capability)
    }

    private fun info(type: Int) = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)

    /** A VPN network owned by [uid] comes up and becomes the active network. */
    @Synchronized
    fun vpn(link: LinkProperties, uid: Int): Network {
        val network = ShadowNetwork.newInstance(nextId++)
        val manager = manager()
        manager.addNetwork(network, info(ConnectivityManager.TYPE_VPN))
        manager.setLinkProperties(network, link)
        before = before ?: RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        manager.setActiveNetworkInfo(info(ConnectivityManager.TYPE_VPN))
        ReflectionHelpers.getStaticField<MutableMap<Int, Network>>(ShadowConnectivityManager::class.java, "netIdToNetwork")[ConnectivityManager.TYPE_VPN] = network
        manager.setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_VPN).setOwnerUid(uid))
        return network
    }

    /** The network goes away: matching callbacks get onLost; the active network falls back to the physical one. */
    @Synchronized
    fun lose(network: Network) {
        val manager = manager()
        val routes = ReflectionHelpers.getStaticField<MutableMap<Int, Network>>(ShadowConnectivityManager::class.java, "netIdToNetwork")
        if (routes[ConnectivityManager.TYPE_VPN] == network) {
            routes.remove(ConnectivityManager.TYPE_VPN)
            manager.setActiveNetworkInfo(before)
            before = null
        }
        manager.removeNetwork(network)
        manager.setNetworkCapabilities(network, NetworkCapabilities())
        manager.setNetworkCapabilities(network, null)
        manager.setLinkProperties(network, null)
    }

    /** Another application's VPN network comes up ([up]) or goes away. */
    private var foreign: Network? = null

    @Synchronized
    fun foreignVpn(up: Boolean) {
        foreign?.let { lose(it) }
        foreign = if (!up) null else ShadowNetwork.newInstance(nextId++).also {
            manager().addNetwork(it, info(ConnectivityManager.TYPE_VPN))
            manager().setNetworkCapabilities(it, capabilities(NetworkCapabilities.TRANSPORT_VPN).setOwnerUid(10999))
        }
    }

    /** The physical network of [transport] now has these facts. */
    @Synchronized
    fun physical(transport: Int, validated: Boolean, unmetered: Boolean) {
        val network = physical.getOrPut(transport) { ShadowNetwork.newInstance(nextId++) }
        val extra = listOfNotNull(NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED.takeIf { validated },
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED.takeIf { unmetered })
        manager().setNetworkCapabilities(network, capabilities(transport, *extra.toIntArray()))
    }
}
