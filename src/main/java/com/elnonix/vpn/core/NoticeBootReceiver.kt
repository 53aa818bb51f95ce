package com.elnonix.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restores reminders after reboot from the locally stored ledger.
 */
class NoticeBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Reminders are rebuilt only on boot completion; other actions are ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        NoticeLedgers.of(context.applicationContext).restoreReminders()
    }
}
