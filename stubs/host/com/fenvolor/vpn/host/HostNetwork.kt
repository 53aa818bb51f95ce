// Stands in for what the platform's network stack does and Robolectric's lacks: the platform
// reports INTERNET (and VALIDATED) on the default network that carries traffic, and
// Network.openConnection opens a connection through that network (under Robolectric it fails with
// NoSuchMethodError in InetAddress.getAllByNameOnNet); here it opens one through this machine's stack.
package com.fenvolor.vpn.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)

    companion object {
        /** Gives the default network the capabilities the platform reports for it. */
        fun install(context: Context) {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val network = manager.activeNetwork ?: return
            val caps = NetworkCapabilities(manager.getNetworkCapabilities(network))
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(manager).setNetworkCapabilities(network, caps)
        }
    }
}
