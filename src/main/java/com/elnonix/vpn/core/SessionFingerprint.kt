package com.elnonix.vpn.core

/** Identifies a session by its uid, generation and cookie digest. */
internal data class SessionFingerprint(
    val uid: Long,
    val generation: Long,
    val cookieDigest: String,
)
