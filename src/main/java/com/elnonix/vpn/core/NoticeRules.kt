package com.elnonix.vpn.core

import java.util.Calendar

/// Чистые правила уведомлений из двух снимков статуса аккаунта.
/// Никакого I/O и Android-зависимостей.

object NoticeRules {
    const val SUBSCRIPTION_LINK = "freenetvpn://app?tab=subscription"
    const val REFERRAL_LINK = "freenetvpn://app?tab=referral"

    /// События между двумя снимками. Каждое — только продвижение
    /// (растущий счётчик / сдвинувшийся end_date): при неизменном снимке
    /// событий нет. Сумма партнёрского начисления — дельта earned_total_kop,
    /// переведённая из копеек в рубли.
    fun eventsBetween(prev: AccountSnapshot, next: AccountSnapshot): List<AccountEvent> {
        val out = mutableListOf<AccountEvent>()
        val activePaid = { s: AccountSnapshot -> s.active && paid(s.plan) }
        // Extension needs both snapshots active and paid, a new end_date and a rise in days_left,
        // so a changed end_date with fewer days left raises no event.
        val extended = activePaid(next) && activePaid(prev) &&
                next.endDate.isNotEmpty() &&
                next.endDate != prev.endDate &&
                next.daysLeft > prev.daysLeft
        // Moving from "paid" to "ultima" without an extension stays silent, because both sides
        // already count as active and paid.
        if ((activePaid(next) && !activePaid(prev)) || extended) {
            val what = if (next.plan == "ultima") "ULTIMA активна — безлимит и все серверы."
                else if (next.endDate.isEmpty()) "Подписка активна."
                else "Подписка активна до ${next.endDate}."
            out += AccountEvent(7300, "Оплата прошла", what, SUBSCRIPTION_LINK)
        }
        // A counter that drops between snapshots gives a negative delta and no event.
        val born = next.referralCount - prev.referralCount
        if (born > 0) {
            out += AccountEvent(
                7301,
                if (born == 1) "Новый друг по вашей ссылке" else "+$born друзей по вашей ссылке",
                "Бонус начислится, когда друг подключится к VPN.",
                REFERRAL_LINK
            )
        }
        val activations = next.referralActivated - prev.referralActivated
        if (activations > 0) {
            out += AccountEvent(
                7302,
                if (activations == 1) "Друг подключился к VPN" else "$activations друзей подключились к VPN",
                "Приглашение засчитано.",
                REFERRAL_LINK
            )
        }
        val bonusDays = next.referralEarned - prev.referralEarned
        if (bonusDays > 0) {
            out += AccountEvent(
                7303,
                "+$bonusDays ${days(bonusDays)} за друга",
                "Бонусные дни добавлены к вашей подписке.",
                REFERRAL_LINK
            )
        }
        // Example: a delta of 12345 kopecks shows as "123,45" and 100 shows as "1".
        val partnerPaid = next.partnerEarnedKop - prev.partnerEarnedKop
        if (partnerPaid > 0) {
            out += AccountEvent(
                7304,
                "Партнёрское начисление +${rubles(partnerPaid)} ₽",
                "Сумма проходит проверку и станет доступна после удержания.",
                REFERRAL_LINK
            )
        }
        return out
    }

    /// Момент напоминания: за offsetDays дней до end_date (дд.мм.гггг),
    /// в REMINDER_HOUR по часовому поясу calendar. null — если end_date
    /// не разбирается.
    fun reminderAt(endDate: String, offsetDays: Int, calendar: Calendar = Calendar.getInstance()): Long? {
        val p = endDate.trim().split(".")
        if (p.size != 3) return null
        val day = p[0].toIntOrNull() ?: return null
        val month = p[1].toIntOrNull() ?: return null
        val year = p[2].toIntOrNull() ?: return null
        // Only the month and day ranges are checked; Calendar stays lenient.
        if (month !in 1..12 || day !in 1..31) return null
        // Cloning leaves the caller's calendar untouched. clear() zeroes seconds, milliseconds and
        // stale fields. Leniency rolls "31.04" over to the first day of May.
        val target = (calendar.clone() as Calendar).apply {
            clear()
            set(year, month - 1, day, REMINDER_HOUR, 0, 0)
        }
        // Calendar arithmetic crosses month and year edges, so day 1 with offset 1 lands on the
        // last day of the previous month.
        target.add(Calendar.DAY_OF_MONTH, -offsetDays)
        return target.timeInMillis
    }

    /// Пачка напоминаний: только для активной платной подписки с
    /// корректным end_date; каждое — по своему offset и только если
    /// ещё не прошло. Пустой список = напоминать нечего (снимать прежние).
    fun remindersFor(s: AccountSnapshot, now: Long, calendar: Calendar = Calendar.getInstance()): List<Reminder> {
        // Only plan "paid" gets reminders; "ultima" counts as paid elsewhere but is skipped here.
        if (!s.active || s.plan != "paid") return emptyList()
        val body = "Действует до ${s.endDate}. Продлите, чтобы VPN не отключился."
        val schedule = listOf(
            Triple(reminderIds[0], 3, "Подписка заканчивается через 3 дня" to body),
            Triple(reminderIds[1], 1, "Подписка заканчивается завтра"
                to "Продлите сегодня, чтобы VPN не отключился."),
            Triple(reminderIds[2], 0, "Подписка заканчивается сегодня"
                to "После окончания VPN отключится. Продлить — в приложении.")
        )
        return schedule.mapNotNull { (id, off, texts) ->
            // Invalid end_date ends the whole batch.
            val at = reminderAt(s.endDate, off, calendar) ?: return emptyList()
            // A reminder due exactly at `now` is dropped along with past ones.
            if (at <= now) null else Reminder(id, at, texts.first, texts.second)
        }
    }

    /// Снимок из сырого JSON-ответа статуса. null = payload неожиданный.
    /// referral_count, referral_earned и partner_v2 при отсутствии дают 0.
    /// referral_earned — либо число дней, либо объект {days, activated}.
    fun snapshotOfStatus(body: String): AccountSnapshot? {
        val root = try { NoticeJson.parse(body) } catch (e: NoticeJsonException) { return null }
        val obj = root as? Map<*, *> ?: return null
        // A missing "ok" is accepted; a present "ok" must be exactly true.
        if (obj.containsKey("ok") && obj["ok"] != true) return null
        val plan = obj["plan"] as? String ?: return null
        val active = obj["active"] as? Boolean ?: return null
        val daysLeft = AccountSnapshot.intOf(obj["days_left"]) ?: return null
        val endDate = obj["end_date"] as? String ?: return null
        val referralCount = optionalInt(obj, "referral_count") ?: return null
        val rawEarned = obj["referral_earned"]
        // Only a Long counts as the number form; any other non-map value, including a non-Long
        // number, fails the map cast below and yields null.
        val earnedDays = if (rawEarned == null) 0
            else if (rawEarned is Long) AccountSnapshot.intOf(rawEarned) ?: return null
            else {
                val inner = rawEarned as? Map<*, *> ?: return null
                optionalInt(inner, "days") ?: return null
            }
        // The number form has no activation count, so it gives 0.
        val activated = if (rawEarned is Map<*, *>) optionalInt(rawEarned, "activated") ?: return null else 0
        val partner = obj["partner_v2"]
        val partnerKop = if (partner == null) 0L else {
            val pm = partner as? Map<*, *> ?: return null
            // A missing or null earned_total_kop gives 0, but a present non-integer rejects the
            // whole payload.
            if (pm["earned_total_kop"] != null) AccountSnapshot.longOf(pm["earned_total_kop"]) ?: return null else 0L
        }
        return AccountSnapshot(plan, active, endDate, daysLeft, referralCount, activated, earnedDays, partnerKop)
    }

    // Отсутствующий ключ — 0; значение не целое — null.
    private fun optionalInt(obj: Map<*, *>, key: String): Int? {
        val value = obj[key] ?: return 0
        return AccountSnapshot.intOf(value)
    }

    private fun paid(plan: String) = plan == "paid" || plan == "ultima"

    // «день / дня / дней» — правило по последней цифре
    // (11–14 — исключение → «дней»).
    private fun days(n: Int): String {
        // Examples: 21 gives "день", 22 gives "дня", 112 gives "дней".
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1 && mod100 != 11 -> "день"
            mod10 in 2..4 && mod100 !in 12..14 -> "дня"
            else -> "дней"
        }
    }

    // Копейки → «рубли,копейки»: без копеек — просто рубли, иначе
    // дробная часть всегда двумя цифрами (50 → «0,50», 5 → «0,05»).
    private fun rubles(kop: Long): String {
        val base = kop / 100
        val part = kop % 100
        if (part == 0L) return "$base"
        val frac = part.toString().padStart(2, '0')
        return "$base,$frac"
    }

    /// Час напоминания по локальному времени.
    const val REMINDER_HOUR = 10

    /// Фиксированные id напоминаний: за 3 дня, за 1 день и в день окончания.
    val reminderIds = intArrayOf(7201, 7202, 7203)
}
