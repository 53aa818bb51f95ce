package com.elnonix.vpn.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import org.json.JSONObject
import java.util.concurrent.Executor

/**
 * Flutter bridge for the VPN tunnel.
 */
class FreeNetVpnChannel(context: Context) : MethodCallHandler {

  private val context = context.applicationContext

  private val bridge = VpnRuntime.bridge(this.context)
  private val consent = VpnRuntime.consent
  private val main = Handler(Looper.getMainLooper())
  /**
   * Engine generation admitted by the bridge on attach; passed to
   * adoptOrphan and releaseOrphan.
   */
  private var generation = 0L
  private val endHandler: (String) -> Unit = { reason ->
    main.post { notifySessionEnded(this, reason) }
  }
  private var channel: MethodChannel? = null
  @Volatile
  private var activity: Activity? = null
  private var unwatchNetwork: (() -> Unit)? = null
  private var unwatchForeignVpn: (() -> Unit)? = null
  /** Last value reported to Dart, so only a real change is pushed. */
  private var lastForeignVpn: Boolean? = null

  /**
   * Binds the method channel to an engine's messenger and starts watching
   * network and foreign-VPN changes.
   */
  fun attach(messenger: BinaryMessenger) {
    detach()
    generation = bridge.admitEngine()
    channel = MethodChannel(messenger, CHANNEL).also {
      it.setMethodCallHandler(this)
    }
    // Ended native sessions are reported to Dart through this channel.
    VpnRuntime.endListener = endHandler
    // Channel calls are posted to the main thread.
    unwatchNetwork = PhysicalNetwork.observe(context) { notifyNetworkChanged(this) }
    lastForeignVpn = null
    unwatchForeignVpn = OtherVpnWatch.observe(context) { notifyForeignVpn(this) }
  }

  /** Records the host activity used for consent, sharing and restart. */
  fun attachActivity(host: Activity) {
    activity = host
  }

  /** Stops the watchers and unbinds the method channel. */
  fun detach() {
    unwatchNetwork?.invoke()
    unwatchNetwork = null
    unwatchForeignVpn?.invoke()
    unwatchForeignVpn = null
    if (VpnRuntime.endListener === endHandler) VpnRuntime.endListener = null
    channel?.setMethodCallHandler(null)
    channel = null
  }

  /** Forgets the host; a finishing host abandons an unanswered consent request. */
  fun detachActivity(host: Activity) {
    if (activity === host) activity = null
    if (host.isFinishing) consent.abandonIfUnanswered(context)
  }

  /** Connects the system consent dialog result to the waiting prepare call. */
  fun onActivityResult(requestCode: Int, resultCode: Int): Boolean =
      consent.onActivityResult(context, requestCode, resultCode)

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "prepare" -> consent.request(context, activity).whenComplete { granted, error ->
        replyBool(this, result, granted, error)
      }
      "start" -> {
        val session = stringArg(call, "session")
        // Reserve the session before the start runs on the sessions executor.
        val spec = try {
          tunnelSpec(call)
        } catch (error: Throwable) {
          result.error(reason(error), error.message, null)
          return
        }
        try {
          bridge.reserve(session, spec)
        } catch (error: Throwable) {
          result.error(reason(error), error.message, null)
          return
        }
        dispatch(VpnRuntime.sessions, result) { startSession(session) }
      }
      "inspect" -> {
        val session = stringArg(call, "session")
        dispatch(VpnRuntime.sessions, result) { inspectSession(session) }
      }
      "stop" -> {
        val session = stringArg(call, "session")
        bridge.retire(session)
        dispatch(VpnRuntime.teardown, result) { endSession(session) }
      }
      "releaseOrphan" -> {
        val binding = generation
        dispatch(VpnRuntime.teardown, result) { bridge.releaseOrphan(binding) }
      }
      "adoptOrphan" -> {
        val session = stringArg(call, "session")
        val adopted = try {
          bridge.adoptOrphan(session, generation) != null
        } catch (error: Throwable) {
          result.error(reason(error), error.message, null)
          return
        }
        result.success(adopted)
      }
      "foreignVpn" -> result.success(OtherVpnWatch.foreignActive())
      "shareText" -> {
        // Shares text through the system share sheet from the visible
        // activity. Answers false with no activity or empty text.
        val host = activity
        val body = call.argument<String>("text")
        if (host == null || body.isNullOrEmpty()) {
          result.success(false)
          return
        }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, call.argument<String>("title") ?: "")
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
          host.startActivity(Intent.createChooser(send, call.argument<String>("title")))
          result.success(true)
        } catch (error: ActivityNotFoundException) {
          result.success(false)
        }
      }
      // Debug-only: stop the live native session through the service.
      "debugNotificationStop" -> {
        val debuggable = context.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable) {
          context.startService(
              Intent(context, FreeNetVpnService::class.java).setAction(FreeNetVpnService.ACTION_STOP))
          result.success(true)
        } else {
          result.notImplemented()
        }
      }
      // Debug-only: the device's elapsed realtime clock.
      "debugElapsedRealtime" -> {
        val debuggable = context.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable) result.success(SystemClock.elapsedRealtime())
        else result.notImplemented()
      }
      "deviceInfo" -> result.success(
          mapOf(
              "manufacturer" to Build.MANUFACTURER,
              "model" to Build.MODEL,
              "release" to Build.VERSION.RELEASE,
              "sdk" to Build.VERSION.SDK_INT,
          ),
      )
      // Kills the whole process, not just Flutter.
      "forceStop" -> {
        // Answer before scheduling the kill.
        result.success(true)
        val recreate = restartAfterForceStop()
        // With a restart launched, give it time before the kill; otherwise
        // kill almost at once.
        val killDelay = if (recreate) {
          FORCE_STOP_FALLBACK_MS
        } else {
          200L
        }
        main.postDelayed({ killProcess() }, killDelay)
      }
      "secretSeal" -> {
        val bytes = call.argument<ByteArray>("data")
        if (bytes == null) {
          result.error("vpn_argument_missing", "data", null)
          return
        }
        dispatch(VpnRuntime.teardown, result) { SecretStore.seal(bytes) }
      }
      "secretOpen" -> {
        val bytes = call.argument<ByteArray>("data")
        if (bytes == null) {
          result.error("vpn_argument_missing", "data", null)
          return
        }
        dispatch(VpnRuntime.teardown, result) { SecretStore.open(bytes) }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Launches [RestartActivity] from the host activity while it is still
   * focused; returns whether that launch was started.
   */
  private fun restartAfterForceStop(): Boolean {
    val visible = activity?.takeIf { host ->
      !host.isFinishing && !host.isDestroyed && host.hasWindowFocus()
    } ?: return false
    return try {
      visible.startActivity(
          RestartActivity.intentFor(context, android.os.Process.myPid()))
      true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Runs [operation] on [executor] and answers [result] on the main thread;
   * a throw becomes a channel error.
   */
  private fun dispatch(
      executor: Executor,
      result: MethodChannel.Result,
      operation: () -> Any?,
  ) {
    executor.execute { dispatchInvoke(operation, this, result) }
  }

  fun endSession(session: String): Map<String, Any?> {
    val ended = bridge.releaseDetailed(session)
    return mapOf("released" to ended.first, "stages" to ended.second)
  }

  /** Sessions worker: starts the reserved session, waiting up to [START_TIMEOUT_MS]. */
  fun startSession(session: String): Map<String, Any?> =
      bridge.start(session, START_TIMEOUT_MS).toDart(session)

  /** Sessions worker: inspects the session, waiting up to [INSPECT_TIMEOUT_MS]. */
  fun inspectSession(session: String): Map<String, Any?> =
      bridge.inspect(session, INSPECT_TIMEOUT_MS).toDart(session)

  private fun route(value: String): Pair<String, Int> {
    val parts = value.split('/')
    require(parts.size == 2) { "vpn_route_invalid" }
    val octets = parts[0].split('.')
    require(octets.size == 4) { "vpn_route_not_ipv4" }
    require(octets.all { octet ->
      octet.isNotEmpty() && octet.length <= 3 && octet.all(Char::isDigit) &&
          octet.toInt() in 0..255
    }) { "vpn_route_not_ipv4" }
    val prefix = parts[1].toIntOrNull(10) ?: error("vpn_route_invalid")
    require(prefix in 0..32) { "vpn_route_invalid" }
    return parts[0] to prefix
  }

  private fun stringArg(call: MethodCall, name: String): String {
    val argument = call.argument<String>(name)
    require(!argument.isNullOrEmpty()) { "vpn_argument_missing:$name" }
    return argument
  }

  /** Builds the tunnel spec from the call and checks the config's local inbound. */
  private fun tunnelSpec(call: MethodCall): NativeTunnelSpec {
    val config = stringArg(call, "config")
    val socksPort = call.argument<Int>("socksPort") ?: error("vpn_argument_missing:socksPort")
    val socksUser = stringArg(call, "socksUser")
    val socksPassword = stringArg(call, "socksPassword")
    val rawRoutes = call.argument<List<*>>("routes") ?: error("vpn_argument_missing:routes")
    val routes = rawRoutes.map { value -> route(value?.toString().orEmpty()) }
    require(routes.isNotEmpty()) { "vpn_routes_empty" }
    verifyLocalInbound(config, socksPort, socksUser, socksPassword)
    return NativeTunnelSpec(
        config, socksPort, socksUser, socksPassword, routes,
        call.argument<String>("onlyApplication"))
  }

  /** Proves the authenticated SOCKS boundary before a routed process starts. */
  private fun verifyLocalInbound(config: String, port: Int, user: String, password: String) {
    val inbounds = try {
      JSONObject(config).getJSONArray("inbounds")
    } catch (_: Throwable) {
      error("vpn_config_unreadable")
    }
    require(inbounds.length() == 1) { "vpn_config_extra_inbound" }
    val local = inbounds.optJSONObject(0) ?: error("vpn_config_unreadable")
    require(local.optString("protocol") == "socks") { "vpn_config_extra_inbound" }
    require(local.optString("listen").isEmpty()) { "vpn_config_public_inbound" }
    val settings = local.optJSONObject("settings")
    require(settings?.optString("auth") == "password") { "vpn_config_unauthenticated" }
    val accounts = local.optJSONObject("settings")?.optJSONArray("accounts")
    require(accounts?.length() == 1) { "vpn_config_unauthenticated" }
    val account = accounts.optJSONObject(0) ?: error("vpn_config_unauthenticated")
    require(local.optInt("port") == port && account.optString("user") == user &&
        account.optString("pass") == password) { "vpn_config_credentials_mismatch" }
  }

  private fun NativeTunnelSnapshot.toDart(session: String): Map<String, Any?> = mapOf(
      "session" to session,
      "revision" to revision,
      "engineRunning" to engineRunning,
      "tunEstablished" to tunEstablished,
      "forwarderRunning" to forwarderRunning,
      "uploadedBytes" to uploadedBytes,
      "downloadedBytes" to downloadedBytes,
      "instance" to "$engineId/$hevId",
      "network" to PhysicalNetwork.generation(),
      "protectorCalls" to protectorCalls,
      "forwarderFailureStage" to forwarderFailureStage,
      "forwarderFailureErrno" to forwarderFailureErrno,
      "stages" to stages)

  private fun reason(error: Throwable): String =
      error.message?.substringBefore(':')?.takeIf { it.startsWith("vpn_") } ?: "vpn_native_failed"

  companion object {
    const val CHANNEL = "com.elnonix.vpn/tunnel"

    /** Delay before killing the process once a restart was launched. */
    private const val FORCE_STOP_FALLBACK_MS = 2000L

    private const val START_TIMEOUT_MS = 20_000L
    private const val INSPECT_TIMEOUT_MS = 5_000L

    /** Body of [endHandler]'s post: reports the ended session to Dart. */
    @JvmStatic
    fun notifySessionEnded(owner: FreeNetVpnChannel, reason: String) {
      owner.channel?.invokeMethod("sessionEnded", reason)
    }

    /** Network observer of [attach]: posts the current network generation to Dart. */
    @JvmStatic
    fun notifyNetworkChanged(owner: FreeNetVpnChannel): Boolean {
      val network = PhysicalNetwork.generation()
      return owner.main.post { owner.channel?.invokeMethod("networkChanged", network) }
    }

    /** Foreign-VPN observer of [attach]: posts only a changed state to Dart. */
    @JvmStatic
    fun notifyForeignVpn(owner: FreeNetVpnChannel): Boolean {
      val foreign = OtherVpnWatch.foreignActive()
      return owner.main.post {
        if (owner.lastForeignVpn != foreign) {
          owner.lastForeignVpn = foreign
          owner.channel?.invokeMethod("foreignVpnChanged", foreign)
        }
      }
    }

    /** Completion of the consent future in `prepare`: answers on the main thread. */
    @JvmStatic
    fun replyBool(owner: FreeNetVpnChannel, result: MethodChannel.Result, granted: Boolean?, error: Throwable?) =
        owner.main.post { replyWithResult(error, result, granted) }

    /** A failed consent request answers false. */
    @JvmStatic
    fun replyWithResult(error: Throwable?, result: MethodChannel.Result, granted: Boolean?) {
      if (error != null) result.success(false) else result.success(granted)
    }

    /** The delayed kill of `forceStop`. */
    @JvmStatic
    fun killProcess() = android.os.Process.killProcess(android.os.Process.myPid())

    /** Executor body of [dispatch]: runs [operation] and posts its outcome to the main thread. */
    @JvmStatic
    fun dispatchInvoke(operation: () -> Any?, owner: FreeNetVpnChannel, result: MethodChannel.Result) {
      val outcome = runCatching { operation() }
      owner.main.post { dispatchResult(outcome, result, owner) }
    }

    /** Answers [result] with the outcome of [dispatch]; a throw becomes a channel error. */
    @JvmStatic
    @JvmName("dispatchResult")
    fun dispatchResult(outcome: Result<Any?>, result: MethodChannel.Result, owner: FreeNetVpnChannel) {
      val error = outcome.exceptionOrNull()
      if (error == null) {
        result.success(outcome.getOrNull())
      } else {
        result.error(owner.reason(error), error.message, null)
      }
    }
  }
}
