package com.elnonix.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Watches VPN networks through a [android.net.ConnectivityManager.NetworkCallback] registered through the
 * Application Context. [OtherVpnWatch.ledger] and its rules live in [ForeignVpnLedger]; this object contains only
 * the platform wiring.
 */
object OtherVpnWatch {

  internal val ledger = ForeignVpnLedger<Network>()
  private val lock = Any()

  private val listeners = mutableListOf<() -> Unit>()
  private var registered = false

  fun foreignActive(): Boolean = synchronized(lock) { ledger.foreignActive() }

  fun ourTunnelOpening() = synchronized(lock) { ledger.ourTunnelOpening() }
  fun ourTunnelClosed() = synchronized(lock) { ledger.ourTunnelClosed() }

  /** Observe VPN availability changes; returns the function that removes [onChange] again. */
  fun observe(context: Context, onChange: () -> Unit): () -> Unit {
    synchronized(lock) {
      listeners += onChange
      // Registration happens once; if it fails, `registered` stays false and the next observe call
      // tries again.
      if (!registered) registered = register(context)
    }
    // Removing a listener leaves the network callback registered.
    return { unobserve(onChange) }
  }

  @JvmStatic
  fun unobserve(onChange: () -> Unit) = synchronized(lock) { listeners -= onChange }

  private fun notifyListeners() {
    // Listeners run outside the lock on a snapshot, so one may add or remove listeners without
    // changing the list being iterated.
    val snapshot = synchronized(lock) { listeners.toList() }
    for (l in snapshot) {
      // A failing listener must not stop the others.
      try {
        l()
      } catch (e: Throwable) {
      }
    }
  }

  /**
   * Register the VPN network callback through the ApplicationContext (best-effort). Returns true only if the
   * callback was installed; on failure [registered] stays false so a later [observe] tries again.
   */
  private fun register(context: Context): Boolean {
    val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return false
    // Default requests carry NOT_VPN, so without removing it no VPN network would ever match.
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .build()
    return try {
      cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          // The ledger is updated before notifying, so listeners that call foreignActive see the
          // new state.
          synchronized(lock) { ledger.available(network) }
          notifyListeners()
        }
        override fun onLost(network: Network) {
          synchronized(lock) { ledger.lost(network) }
          notifyListeners()
        }
      })
      true
    } catch (e: Throwable) {
      false
    }
  }
}
