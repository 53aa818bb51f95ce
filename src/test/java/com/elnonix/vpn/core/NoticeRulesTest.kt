/*
 * Checks the rules that turn two account snapshots into user-facing events, plan reminder times
 * before the end date, and read the server's status reply. Texts are compared word for word; for
 * the event with id 7300 the body is compared instead of the title. Any change to a message's
 * wording must therefore be mirrored here.
 */
package com.elnonix.vpn.core

import org.junit.Assert.*
import org.junit.Test
import java.util.Calendar

class NoticeRulesTest {
    private fun snap(plan: String = "paid", active: Boolean = true, end: String = "10.02.2027", days: Int = 30) =
        AccountSnapshot(plan, active, end, days, 0, 0, 0, 0)
    private fun events(prev: AccountSnapshot, next: AccountSnapshot) =
        NoticeRules.eventsBetween(prev, next).map { if (it.id == 7300) it.body else it.title }
    /**
     * 10:00 local time on the given day. Calendar months are zero-based, hence m - 1.
     */
    private fun at(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m - 1, d, 10, 0) }.timeInMillis

    @Test
    fun eventsOnlyForAdvances() {
        val base = snap()
        val none = emptyList<String>()
        assertEquals(none, events(base, base))
        assertEquals(listOf("Подписка активна до 10.02.2027."), events(snap(plan = "free"), base))
        // With an empty end date, the activation text carries no date.
        assertEquals(listOf("Подписка активна."), events(snap(active = false), snap(end = "")))
        assertEquals(listOf("ULTIMA активна — безлимит и все серверы."), events(snap(plan = "free"), snap(plan = "ultima")))
        assertEquals(listOf("Подписка активна до 10.03.2027."), events(base, snap(end = "10.03.2027", days = 58)))
        // An extension needs a new date and more days; paid → ultima alone is silent.
        assertEquals(none, events(base, snap(end = "10.03.2027", days = 30)))
        assertEquals(none, events(base, snap(days = 40)))
        assertEquals(none, events(base, snap(plan = "ultima")))
        // A referral count rising from 0 to 3 and one activation give two events, in this order.
        assertEquals(listOf("+3 друзей по вашей ссылке", "Друг подключился к VPN"), events(base, base.copy(referralCount = 3, referralActivated = 1)))
        // Decreases in every counter produce nothing.
        assertEquals(none, events(base.copy(referralCount = 5, referralActivated = 2, referralEarned = 9, partnerEarnedKop = 500), base))
    }

    @Test
    fun dayPluralsAndKopecks() {
        // 11 and 12 take the "many" form even though they end in 1 and 2.
        val words = mapOf(1 to "день", 2 to "дня", 5 to "дней", 11 to "дней", 12 to "дней")
        for ((n, word) in words) {
            assertEquals("+$n $word за друга", events(snap(), snap().copy(referralEarned = n)).single())
        }
        // Kopecks are shown as rubles with a comma and two decimals, and whole rubles have no
        // decimals: 100 gives 1 and 5 gives 0,05.
        for ((kop, text) in mapOf(12345L to "123,45", 100L to "1", 5L to "0,05")) {
            assertEquals("Партнёрское начисление +$text ₽", events(snap(), snap().copy(partnerEarnedKop = kop)).single())
        }
    }

    @Test
    fun remindersAtTenOnThreeOneAndZeroDaysBefore() {
        val march = snap(end = "01.03.2027")
        // For the end date 01.03.2027, reminders fall at 10:00 on 26 February (2027 has no leap
        // day), on 28 February and on 1 March.
        assertEquals(listOf(7201 to at(2027, 2, 26), 7202 to at(2027, 2, 28), 7203 to at(2027, 3, 1)),
            NoticeRules.remindersFor(march, 0).map { it.id to it.atMillis })
        // One day before 1 January falls in the previous year.
        assertEquals(at(2026, 12, 31), NoticeRules.reminderAt("01.01.2027", 1))
        // Past reminders and the one due exactly now are dropped.
        assertEquals(listOf(7203), NoticeRules.remindersFor(march, at(2027, 2, 28)).map { it.id })
        // An inactive account, and end dates that are short, out of range or not numeric, produce
        // no reminders.
        for (s in listOf(snap(active = false), snap(end = "1.3"), snap(end = "01.13.2027"),
                snap(end = "32.01.2027"), snap(end = "aa.01.2027"))) {
            assertEquals(emptyList<Reminder>(), NoticeRules.remindersFor(s, 0))
        }
    }

    @Test
    fun statusPayloadForms() {
        val head = """"plan":"paid","active":true,"days_left":30,"end_date":"10.02.2027""""
        assertEquals(snap(), NoticeRules.snapshotOfStatus("{$head}"))
        assertEquals(AccountSnapshot("paid", true, "10.02.2027", 30, 2, 1, 7, 990), NoticeRules.snapshotOfStatus(
            """{"ok":true,$head,"referral_count":2,"referral_earned":{"days":7,"activated":1},"partner_v2":{"earned_total_kop":990}}"""))
        // referral_earned may also be a plain number, and an empty partner_v2 leaves the kopecks
        // at 0.
        assertEquals(snap().copy(referralEarned = 7), NoticeRules.snapshotOfStatus("""{$head,"referral_earned":7,"partner_v2":{}}"""))
        // Refused: ok set to false, a fractional count, numbers written as strings, a missing
        // days_left, a non-object and truncated JSON.
        for (bad in listOf("""{"ok":false,$head}""", """{$head,"referral_count":1.5}""", """{$head,"referral_earned":"7"}""",
                """{$head,"referral_earned":{"days":"7"}}""", """{$head,"partner_v2":{"earned_total_kop":"1"}}""",
                """{"plan":"paid","active":true,"end_date":"x"}""", "[]", "{$head")) {
            assertNull(bad, NoticeRules.snapshotOfStatus(bad))
        }
    }
}
