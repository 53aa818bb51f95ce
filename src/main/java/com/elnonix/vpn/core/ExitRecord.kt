package com.elnonix.vpn.core

// One exit record as collected from the system + formatted for the log.
data class ExitRecord(
    val timestamp: Long,
    val reason: Int,
    val importance: Int,
    val status: Int,
    val rssKb: Long,
    val description: String?
)
