/*
 * Shows account notifications and schedules reminder alarms for them. post checks the notification
 * permission, creates the channel, then builds and shows a notification under the caller's id,
 * with an optional link opened on tap. schedule and cancel both build their PendingIntent through
 * reminderIntent, keyed by id. That lets cancel find the alarm that schedule set for the same id,
 * even though cancel passes null extras.
 */
package com.elnonix.vpn.core

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.fenvolor.vpn.R

/** Показ уведомлений аккаунта и планирование напоминаний. */
internal object NoticePoster {
    internal const val NOTIFICATION_CHANNEL = "freenet-account"
    internal const val ACTION_REMIND = "com.elnonix.vpn.notice.REMIND"

    fun post(context: Context, id: Int, title: String, body: String, link: String?): Boolean {
        // Without the permission nothing is shown, and false tells the caller that the post did
        // not happen.
        if (!granted(context)) return false
        val notifications = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every post, so no separate setup step is needed before the
        // first notification.
        notifications.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL,
                "Подписка и трафик",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val notification = Notification.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .apply {
                // setPackage keeps the VIEW intent inside this app, so the link cannot be handled
                // by another app.
                if (link != null) {
                    // Тап открывает ссылку внутри приложения.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .setPackage(context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Using id as the request code gives each notification its own PendingIntent.
                    // FLAG_UPDATE_CURRENT makes a repost with the same id carry the new link.
                    val pending = PendingIntent.getActivity(
                        context, id, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    setContentIntent(pending)
                }
            }
            .build()
        // Posting again with the same id replaces the notification already shown under that id.
        notifications.notify(id, notification)
        return true
    }

    /** Будящий alarm, срабатывающий и в режиме простоя. */
    fun schedule(
        context: Context, id: Int, at: Long, title: String, body: String, link: String?,
    ) {
        val pending = reminderIntent(context, id, title, body, link)
        // RTC_WAKEUP treats at as wall-clock epoch milliseconds and wakes the device. The alarm
        // may fire later than at, but it still fires in idle mode.
        alarms(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }

    fun cancel(context: Context, id: Int) {
        // Extras do not count when PendingIntents are matched, so null title, body and link still
        // find the alarm scheduled for this id.
        alarms(context).cancel(reminderIntent(context, id, null, null, null))
    }

    private fun alarms(context: Context): AlarmManager =
        context.getSystemService(AlarmManager::class.java)

    /**
     * The per-id data URI and request code keep reminders with different ids apart, so a new alarm
     * does not overwrite or cancel another one.
     */
    private fun reminderIntent(
        context: Context, id: Int, title: String?, body: String?, link: String?,
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        id,
        Intent(context, NoticeAlarmReceiver::class.java)
            .setAction(ACTION_REMIND)
            .setData(Uri.parse("freenet-notice://reminder/$id"))
            .putExtra("id", id)
            .putExtra("title", title)
            .putExtra("body", body)
            .putExtra("link", link),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Below Android 13 (TIRAMISU) there is no runtime notification permission, so this returns
     * true.
     */
    fun granted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
