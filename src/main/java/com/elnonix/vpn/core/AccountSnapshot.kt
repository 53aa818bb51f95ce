/*
 * Holds a snapshot of account state and converts it to and from maps with snake_case keys. toJson
 * writes the same keys that both parsers read. fromJsonStrict rejects any missing or mistyped
 * field. fromStoredJson fills gaps with empty or zero defaults instead. Both parsers read numbers
 * only through intOf and longOf, which accept only Long values.
 */
package com.elnonix.vpn.core

/** Слепок аккаунта. */
data class AccountSnapshot(
    val plan: String,
    val active: Boolean,
    val endDate: String,
    val daysLeft: Int,
    val referralCount: Int,
    val referralActivated: Int,
    val referralEarned: Int,
    val partnerEarnedKop: Long,
) {
    /**
     * The keys match the ones read by fromJsonStrict and fromStoredJson.
     */
    fun toJson(): Map<String, Any> = mapOf(
        "plan" to plan,
        "active" to active,
        "end_date" to endDate,
        "days_left" to daysLeft,
        "referral_count" to referralCount,
        "referral_activated" to referralActivated,
        "referral_earned" to referralEarned,
        "partner_earned_kop" to partnerEarnedKop,
    )

    companion object {
        /** Строгий разбор — весь набор полей обязателен, неполные данные → null. */
        fun fromJsonStrict(raw: Any?): AccountSnapshot? {
            val m = raw as? Map<*, *> ?: return null
            // Any missing or mistyped field returns null from the whole function through the elvis
            // return, so a partial snapshot is never built.
            return AccountSnapshot(
                plan = m["plan"] as? String ?: return null,
                active = m["active"] as? Boolean ?: return null,
                endDate = m["end_date"] as? String ?: return null,
                daysLeft = intOf(m["days_left"]) ?: return null,
                referralCount = intOf(m["referral_count"]) ?: return null,
                referralActivated = intOf(m["referral_activated"]) ?: return null,
                referralEarned = intOf(m["referral_earned"]) ?: return null,
                partnerEarnedKop = longOf(m["partner_earned_kop"]) ?: return null,
            )
        }

        /** Мягкий разбор сохранённого JSON — отсутствующее поле = дефолт, без падения. */
        fun fromStoredJson(raw: Any?): AccountSnapshot? {
            val m = raw as? Map<*, *> ?: return null
            return AccountSnapshot(
                plan = m["plan"] as? String ?: "",
                active = m["active"] as? Boolean ?: false,
                endDate = m["end_date"] as? String ?: "",
                daysLeft = intOf(m["days_left"]) ?: 0,
                referralCount = intOf(m["referral_count"]) ?: 0,
                referralActivated = intOf(m["referral_activated"]) ?: 0,
                referralEarned = intOf(m["referral_earned"]) ?: 0,
                partnerEarnedKop = longOf(m["partner_earned_kop"]) ?: 0L,
            )
        }

        fun intOf(raw: Any?): Int? {
            // Only a Long is accepted, so an Int, Double or numeric String gives null.
            val l = raw as? Long ?: return null
            // The range check stops silent truncation. For example, 3000000000 is above
            // Int.MAX_VALUE (2147483647), so it yields null and not a wrapped negative value.
            if (l !in Int.MIN_VALUE..Int.MAX_VALUE) return null
            return l.toInt()
        }

        fun longOf(raw: Any?): Long? = raw as? Long
    }
}
