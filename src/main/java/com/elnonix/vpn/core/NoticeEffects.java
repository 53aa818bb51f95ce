/*
 * Side effects a notice component requests: posting events, and scheduling or cancelling checks
 * and reminders.
 */
package com.elnonix.vpn.core;

public interface NoticeEffects {
    void cancelCheck();

    void cancelReminders();

    void post(AccountEvent accountEvent);

    void scheduleCheck();

    void scheduleReminder(Reminder reminder);
}
