/*
 * Forwards a reminder broadcast to NoticePoster.post once its action and text extras check out.
 */
package com.elnonix.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Delivers one scheduled reminder. */
class NoticeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != NoticePoster.ACTION_REMIND) return
        val id = intent.getIntExtra("id", 0)
        // A missing title or body drops the broadcast; id defaults to 0, and link may be null.
        val title = intent.getStringExtra("title") ?: return
        val body = intent.getStringExtra("body") ?: return
        NoticePoster.post(context, id, title, body, intent.getStringExtra("link"))
    }
}
