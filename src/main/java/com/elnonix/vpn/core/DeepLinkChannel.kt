package com.elnonix.vpn.core

import T.f_2
import T.k_2
import T.l
import T.m_2
import T.n_2
import android.content.Intent

/**
 * Bridges intent-carried deep links into Dart over a method channel. When no listener is
 * ready, the link is kept and returned from `initialLink` rather than dropped.
 */
class DeepLinkChannel : l {

  companion object {
    const val CHANNEL = "com.elnonix.vpn/links"
  }

  /**
   * Only the latest link is held. A second offer before Dart reads overwrites the first.
   */
  private var pending: String? = null
  private var channel: n_2? = null
  private var ready: Boolean = false

  fun attach(messenger: f_2) {
    val methodChannel = n_2(messenger, CHANNEL)
    methodChannel.b(this)
    channel = methodChannel
  }

  fun detach() {
    channel?.b(null)
    channel = null
    // After a reattach, links are kept again until Dart next calls initialLink.
    ready = false
  }

  /** Offer an incoming intent's link; pushed if Dart is ready, otherwise kept until Dart reads it. */
  fun offer(intent: Intent?) {
    if (intent?.action != Intent.ACTION_VIEW) return
    val link = intent.data?.toString() ?: return
    val attached = channel
    if (ready && attached != null) {
      // Dart is listening: push it now.
      attached.a("link", link, null)
      return
    }
    // Stored even with no channel attached; Dart's next initialLink() call reads it.
    pending = link
  }

  override fun onMethodCall(call: k_2, result: m_2) {
    when (call.a) {
      "initialLink" -> {
        ready = true
        result.c(pending)
        // The link is cleared after the reply, so each stored link is returned only once.
        pending = null
      }
      else -> result.a()
    }
  }
}
