package com.elnonix.vpn.core

import java.security.MessageDigest

/// The minimal session state the background worker needs to read notices:
/// uid, cookie, client and generation.
data class NoticeSession(
    val uid: Long,
    val cookie: String,
    val client: String,
    val generation: Long,
) {
    /// The read identity, binding uid + generation + the hex SHA-256 of the
    /// cookie, so the cookie itself is not part of it.
    internal fun fingerprint(): SessionFingerprint = SessionFingerprint(uid, generation, sha256Hex(cookie))

    /// Plain map form, the mirror of `fromJson`.
    fun toJson(): Map<String, Any> = mapOf(
        "uid" to uid,
        "cookie" to cookie,
        "client" to client,
        "generation" to generation,
    )

    companion object {
        /// Reads the `toJson` form back — `null` for any other shape, a
        /// non-positive uid or an empty cookie. A missing `client` defaults
        /// to `android`.
        fun fromJson(raw: Any?): NoticeSession? {
            val obj = raw as? Map<*, *> ?: return null
            // uid and generation must already be Long; any other numeric type rejects the record.
            val uid = obj["uid"] as? Long ?: return null
            val cookie = obj["cookie"] as? String ?: return null
            val generation = obj["generation"] as? Long ?: return null
            // A client of the wrong type also falls back to "android".
            val client = obj["client"] as? String ?: "android"
            // generation is not range-checked, so zero and negative values pass.
            if (uid <= 0L || cookie.isEmpty()) return null
            return NoticeSession(uid, cookie, client, generation)
        }

        fun sha256Hex(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned,
            // so the result is always 64 characters.
            return digest.joinToString("") { String.format("%02x", it) }
        }
    }
}
