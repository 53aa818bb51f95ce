package com.elnonix.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Handles MY_PACKAGE_REPLACED after an update:
 *
 * 1. Clears the recorded install state and purges leftover downloads.
 * 2. Pushes a “FreeNet VPN обновлён” notice.
 * 3. Relaunches the app.
 */
class UpdateReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // This also drops a failure record left from an earlier install attempt.
        UpdateInstallState.clear(context)
        // Remove any update downloads left in the cache.
        UpdateInstallSession.purgeDownloads(context.cacheDir)
        // For example, versionName "2.1" with code 210 gives "2.1 (210)". An empty name or a
        // lookup error gives "", and the title then has no " до" suffix.
        val label = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
            val name = info.versionName.orEmpty()
            if (name.isNotEmpty()) "$name ($code)" else ""
        } catch (_: Exception) { "" }
        NoticePoster.post(
            context,
            UpdateInstallSession.NOTICE_REPLACED_ID,
            "FreeNet VPN обновлён" + if (label.isNotEmpty()) " до $label" else "",
            "Нажмите, чтобы открыть новую версию.",
            "freenetvpn://app?tab=home",
        )
        // Relaunch the app's launcher activity. Best-effort: the notice above
        // remains the way back if this fails.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
            ?: return
        // The receiver Context is not an Activity, so the launch needs a new task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { context.startActivity(launch) } catch (_: Exception) { /* see fallback above */ }
    }
}
