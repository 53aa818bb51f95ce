/*
 * Forwards NoticeEffects calls to NoticePoster to post, cancel and schedule notifications, and to
 * NoticeCheckJob to schedule or cancel the check, passing the stored Context.
 */
package com.elnonix.vpn.core

import android.content.Context

/** Реализация NoticeEffects через NoticePoster/NoticeCheckJob. */
class AndroidNoticeEffects(private val context: Context) : NoticeEffects {
    override fun post(event: AccountEvent) {
        NoticePoster.post(context, event.id, event.title, event.body, event.link)
    }

    override fun cancelReminders() {
        // Cancels every id listed in NoticeRules.reminderIds.
        NoticeRules.reminderIds.forEach { NoticePoster.cancel(context, it) }
    }

    override fun scheduleReminder(reminder: Reminder) {
        // Every scheduled reminder opens NoticeRules.SUBSCRIPTION_LINK.
        NoticePoster.schedule(context, reminder.id, reminder.atMillis, reminder.title, reminder.body, NoticeRules.SUBSCRIPTION_LINK)
    }

    override fun scheduleCheck() {
        NoticeCheckJob.schedule(context)
    }

    override fun cancelCheck() {
        NoticeCheckJob.cancel(context)
    }
}
