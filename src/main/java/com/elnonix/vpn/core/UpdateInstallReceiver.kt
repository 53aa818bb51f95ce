package com.elnonix.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * [UpdateInstallSession.ACTION_STATUS] callback for the install session (see
 * [UpdateInstallSession]):
 *
 * - `STATUS_PENDING_USER_ACTION`: the EXTRA_INTENT carries the system installer
 *   confirm dialog. It is started right away while the app is in the
 *   foreground; otherwise, or if starting it fails, it is held for the next
 *   foreground visit and a notice with a deep link back into the app is posted.
 * - `STATUS_SUCCESS`: clear the recorded install state.
 * - Any failure: record it, post an “обновление не установлено” notice and,
 *   when the device ran out of storage, purge the downloaded update.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != UpdateInstallSession.ACTION_STATUS) return
        // A status-less broadcast defaults to STATUS_FAILURE, so it takes the failure branch and
        // posts the "не установлено" notice.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE,
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without a confirm Intent nothing is recorded or posted for this callback.
                val confirmIntent = intentExtra(intent) ?: return
                // The receiver Context is not an Activity, and starting an activity from it
                // without NEW_TASK throws.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Recorded before the launch attempt, so the pending state exists whether the
                // dialog opens now or is held.
                UpdateInstallState.record(context, UpdateInstallState.STATUS_PENDING, null)
                if (UpdateInstallState.foreground) {
                    try {
                        context.startActivity(confirmIntent)
                        return
                    } catch (_: Exception) {
                        // Launch refused — fall back to holding it and posting a notice.
                    }
                }
                // Overwrites any confirm Intent held from an earlier callback.
                UpdateInstallState.holdConfirm(confirmIntent)
                NoticePoster.post(
                    context,
                    UpdateInstallSession.NOTICE_CONFIRM_ID,
                    "Подтвердите обновление FreeNet VPN",
                    "Откройте приложение — Android спросит разрешение на установку.",
                    "freenetvpn://app?tab=home",
                )
            }
            PackageInstaller.STATUS_SUCCESS -> {
                UpdateInstallState.clear(context)
            }
            else -> {
                val failure = UpdateInstallSession.failureText(
                    status,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                )
                // The failure text is stored as the message and reused as the notice body below.
                UpdateInstallState.record(context, UpdateInstallState.STATUS_FAILED, failure)
                // Out of storage: drop the downloaded update packages.
                if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
                    UpdateInstallSession.purgeDownloads(context.cacheDir)
                }
                NoticePoster.post(
                    context,
                    UpdateInstallSession.NOTICE_FAILED_ID,
                    "Обновление не установлено",
                    failure,
                    "freenetvpn://app?tab=home",
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun intentExtra(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * API 33+ uses the type-checked overload; older releases use the deprecated untyped
             * one.
             */
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else intent.getParcelableExtra(Intent.EXTRA_INTENT)
}
