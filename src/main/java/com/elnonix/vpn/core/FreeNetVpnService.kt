/*
 * Runs the foreground VPN service that binds to one tunnel session held by NativeTunnelRuntime and
 * stops itself when that session is released. Each start command first posts the foreground
 * notification. It then either handles the notification's stop action, or looks up the session
 * named by the SESSION_ID extra and hands the service to NativeTunnelRuntime.attach. The runtime
 * calls back through release, which posts to the main thread so that boundSession is cleared
 * there. Stop completions are also posted to the main thread, after any release, so stopIfUnbound
 * sees the cleared session.
 */
package com.elnonix.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import com.fenvolor.vpn.R

internal class FreeNetVpnService : VpnService() {
  private val main = Handler(Looper.getMainLooper())
  /**
   * The session this service was attached to; only releaseSession clears it, and only for that
   * exact session.
   */
  @Volatile private var boundSession: NativeTunnelSession? = null
  /**
   * The latest startId, passed to stopSelfResult so that the platform ignores a stop if a newer
   * start command has arrived since.
   */
  private var boundStartId: Int = 0

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    boundStartId = startId
    // Called before any branch, including the stop action, because a service started for the
    // foreground must enter it promptly; every stop path later removes the notification.
    goForeground()
    if (intent?.action == ACTION_STOP) {
      stopFromNotification()
      return START_NOT_STICKY
    }
    val sessionId = intent?.getStringExtra(SESSION_ID)
    val session = NativeTunnelRuntime.find(sessionId)
    if (session == null) {
      // An unknown or null id stops the service only when nothing is bound; with a bound session
      // the running tunnel keeps it alive.
      if (boundSession == null) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
      }
      recordDelivery(sessionId)
      return START_NOT_STICKY
    }
    boundSession = session
    // If the session lost the runtime's slot meanwhile, attach calls release at once, and
    // releaseSession then stops this service.
    NativeTunnelRuntime.attach(session, this)
    recordDelivery(sessionId)
    return START_NOT_STICKY
  }

  override fun onRevoke() {
    // The platform calls this when VPN permission is taken away; the session is retired and
    // cleaned up as in a notification stop.
    VpnRuntime.sessionEnded("revoked")
    boundSession?.let { NativeTunnelRuntime.stop(it) }
  }

  override fun onDestroy() {
    boundSession?.let { NativeTunnelRuntime.stop(it) }
    super.onDestroy()
  }

  private fun stopFromNotification() {
    VpnRuntime.sessionEnded("notification")
    // Falls back to the runtime's current session when this service never bound one, so the
    // notification can still stop a tunnel that is not attached here.
    val session = boundSession ?: NativeTunnelRuntime.orphan()
    if (session == null) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelfResult(boundStartId)
      return
    }
    // The completion may run on the cleaner thread; it only posts to the main handler.
    NativeTunnelRuntime.stop(session).whenComplete { stopped, error ->
      onStopCompleted(this, stopped, error)
    }
  }

  internal fun release(session: NativeTunnelSession) {
    main.post { releaseSession(this, session) }
  }

  private fun goForeground() {
    val channel = NotificationChannel(CHANNEL, "VPN-соединение", NotificationManager.IMPORTANCE_LOW)
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    val stop = Intent(this, FreeNetVpnService::class.java).setAction(ACTION_STOP)
    val stopAction =
      Notification.Action.Builder(
          Icon.createWithResource(this, R.drawable.ic_stat_shield),
          "Отключить",
          PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
        )
        .build()
    startForeground(
      NOTIFICATION,
      Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_shield)
        .setContentTitle("FreeNet VPN")
        .setContentText("Защищённое соединение включено")
        .setContentIntent(openAppIntent())
        .addAction(stopAction)
        .setOngoing(true)
        .build(),
    )
  }

  /**
   * Tries the normal launcher entry first, then the leanback one; with neither, or on any
   * exception, the notification gets no content intent.
   */
  private fun openAppIntent(): PendingIntent? =
    runCatching {
      val launch = packageManager.getLaunchIntentForPackage(packageName)
        ?: packageManager.getLeanbackLaunchIntentForPackage(packageName)
      if (launch == null) {
        null
      } else {
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        PendingIntent.getActivity(this, OPEN_APP_REQUEST, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      }
    }.getOrNull()

  /**
   * Counts every start command other than the stop action, including ones whose session id was
   * unknown.
   */
  private fun recordDelivery(sessionId: String?) {
    lastDeliveredId = sessionId
    deliveryCount += 1
  }

  internal companion object {
    const val SESSION_ID = "com.elnonix.vpn.SESSION_ID"
    const val ACTION_STOP = "com.elnonix.vpn.action.STOP"
    private const val CHANNEL = "freenet-vpn"
    private const val NOTIFICATION = 701
    private const val OPEN_APP_REQUEST = 1
    @Volatile internal var lastDeliveredId: String? = null
      private set
    @Volatile internal var deliveryCount: Long = 0
      private set

    /** Completion of the stop in [stopFromNotification]; [error] is ignored. */
    @JvmStatic
    fun onStopCompleted(service: FreeNetVpnService, stopped: Boolean?, error: Throwable?) {
      // A false or failed stop leaves the service running. finalizeRelease posts release before
      // the stop future completes, so releaseSession runs first and stopIfUnbound acts only when
      // the session was cleared or never bound.
      if (stopped == true) service.main.post { stopIfUnbound(service) }
    }

    /** Stops the service once release() has cleared the bound session. */
    @JvmStatic
    fun stopIfUnbound(service: FreeNetVpnService) {
      if (service.boundSession == null) {
        service.stopForeground(STOP_FOREGROUND_REMOVE)
        service.stopSelfResult(service.boundStartId)
      }
    }

    /** Body of release()'s post. */
    @JvmStatic
    fun releaseSession(service: FreeNetVpnService, session: NativeTunnelSession) {
      // Releases for a session this service no longer holds are ignored.
      if (service.boundSession !== session) return
      val startId = service.boundStartId
      service.boundSession = null
      service.stopForeground(STOP_FOREGROUND_REMOVE)
      service.stopSelfResult(startId)
    }
  }
}
