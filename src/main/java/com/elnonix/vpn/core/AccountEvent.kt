package com.elnonix.vpn.core

/**
 * Событие аккаунта для push-уведомления.
 */
data class AccountEvent(
    val id: Int,
    val title: String,
    val body: String,
    val link: String,
)
