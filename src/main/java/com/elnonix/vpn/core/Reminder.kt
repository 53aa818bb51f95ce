package com.elnonix.vpn.core

/** A scheduled reminder. */
data class Reminder(val id: Int, val atMillis: Long, val title: String, val body: String)
