package com.elnonix.vpn.core

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.content.Intent

/**
 * Bridges intent-carried deep links into Dart over a method channel. When no listener is
 * ready, the link is kept and returned from `initialLink` rather than dropped.
 */
class DeepLinkChannel : MethodChannel.MethodCallHandler {

  companion object {
    const val CHANNEL = "com.elnonix.vpn/links"
  }

  /**
   * Only the latest link is held. A second offer before Dart reads overwrites the first.
   */
  private var pending: String? = null
  private var channel: MethodChannel? = null
  private var ready: Boolean = false

  fun attach(messenger: BinaryMessenger) {
    val methodChannel = MethodChannel(messenger, CHANNEL)
    methodChannel.setMethodCallHandler(this)
    channel = methodChannel
  }

  fun detach() {
    channel?.setMethodCallHandler(null)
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
      attached.invokeMethod("link", link, null)
      return
    }
    // Stored even with no channel attached; Dart's next initialLink() call reads it.
    pending = link
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "initialLink" -> {
        ready = true
        result.success(pending)
        // The link is cleared after the reply, so each stored link is returned only once.
        pending = null
      }
      else -> result.notImplemented()
    }
  }
}
