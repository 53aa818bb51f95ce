@file:JvmName("NoticeBackgroundCheckKt")

package com.elnonix.vpn.core

import android.content.Context

/**
 * The one-shot on-device check, built fresh per call over the application's ledger and an
 * HTTPS status transport.
 */
fun runNoticeCheckOnDevice(context: Context): CheckResult {
    // The ledger and transport get the application context, not the caller's context.
    val app = context.applicationContext
    val ledger = NoticeLedgers.of(app)
    val transport = HttpsStatusTransport(app)
    return NoticeBackgroundCheck(ledger, transport).run()
}
