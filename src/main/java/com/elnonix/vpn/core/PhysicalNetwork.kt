/*
 * Registers one network callback on first observe and feeds each callback event to the shared
 * PhysicalPath under a single lock; when PhysicalPath reports that its projection changed, the
 * generation counter is bumped and every listener is called outside the lock. A failed
 * registration leaves registered false, so the next observe tries again. Callers can store
 * generation() and later compare it to spot any path change in between.
 */
package com.elnonix.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.RouteInfo
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicLong

/**
 * Emits a monotonically increasing physical-path generation only when capabilities, blocked status, or the
 * LinkProperties signature of a non-VPN underlying network change ([PhysicalPath] decides what counts).
 */
object PhysicalNetwork {

  private val lock = Any()
  /**
   * Starts at 1 and rises by exactly one per reported change, so it never repeats.
   */
  private val generation = AtomicLong(1)
  internal val path = PhysicalPath()

  /**
   * Both listeners and registered are read and written only while holding lock.
   */
  private val listeners = mutableListOf<() -> Unit>()
  private var registered = false

  fun generation(): Long = generation.get()

  fun observe(context: Context, onChange: () -> Unit): () -> Unit {
    synchronized(lock) {
      listeners += onChange
      if (!registered) registered = register(context)
    }
    return { unobserve(onChange) }
  }

  @JvmStatic
  fun unobserve(onChange: () -> Unit) = synchronized(lock) { listeners -= onChange }

  /**
   * The counter is raised before listeners run, so a listener calling generation() already sees
   * the new value.
   */
  private fun advance() {
    generation.incrementAndGet()
    // Copying the list lets a listener call observe or unobserve without changing the list being
    // iterated.
    val snapshot = synchronized(lock) { listeners.toList() }
    for (l in snapshot) {
      // A failing listener must not stop the others.
      try {
        l()
      } catch (e: Throwable) {
      }
    }
  }

  private fun apply(change: () -> Boolean) {
    // Running change under lock keeps PhysicalPath's before/after projection comparison from
    // interleaving with another callback; advance runs after the lock is released.
    if (synchronized(lock) { change() }) advance()
  }

  /**
   * Joins the interface name, link addresses, DNS servers and routes into one signature string.
   */
  internal fun linkSignature(properties: LinkProperties): String {
    val interfaceName = properties.interfaceName
    val linkAddresses = properties.linkAddresses.joinToString(",") { address -> linkAddressText(address) }
    val dnsServers = properties.dnsServers.joinToString(",") { server -> hostAddressText(server) }
    val routes = properties.routes.joinToString(",") { route -> routeText(route) }
    // A null interface name appears as the text "null", so such properties still yield a stable
    // signature.
    return "$interfaceName|$linkAddresses|$dnsServers|$routes"
  }

  @JvmStatic
  fun linkAddressText(address: LinkAddress): CharSequence = address.toString()

  @JvmStatic
  fun hostAddressText(address: InetAddress): CharSequence = address.hostAddress.orEmpty()

  @JvmStatic
  fun routeText(info: RouteInfo): CharSequence = info.toString()

  /**
   * Signature of the fields that matter for the physical path: the present transports out of WiFi, cellular,
   * ethernet, bluetooth and USB, followed by the NOT_METERED and VALIDATED capabilities.
   */
  internal fun signature(capabilities: NetworkCapabilities): String {
    val sb = StringBuilder()
    for (t in intArrayOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
      NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_USB)) {
      // Present transports are written as their constant values each followed by '/', then the two
      // capability flags as true/false, so a metered, validated cellular network ends in
      // "falsetrue".
      if (capabilities.hasTransport(t)) sb.append(t).append('/')
    }
    sb.append(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
    sb.append(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    return sb.toString()
  }

  private fun register(context: Context): Boolean {
    val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return false
    // Removing NOT_VPN lets VPN networks through as well; their VPN flag is recorded so
    // PhysicalPath can leave them out of the projection.
    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .build()
    return try {
      cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
          // The explicit receiver picks PhysicalNetwork's member apply; an unqualified apply here
          // would resolve to the standard scope function on the callback object and never advance.
          this@PhysicalNetwork.apply { path.capabilities(network, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN), signature(capabilities)) }
        }
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
          this@PhysicalNetwork.apply { path.link(network, linkSignature(linkProperties)) }
        }
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
          this@PhysicalNetwork.apply { path.blocked(network, blocked) }
        }
        override fun onLost(network: Network) {
          // Advances only if the lost network had been counted in the projection.
          this@PhysicalNetwork.apply { path.lost(network) }
        }
      })
      true
    } catch (e: Throwable) {
      false
    }
  }
}
