/*
 * Pairs a commit's account events with the resulting revision number.
 */
package com.elnonix.vpn.core

data class CommitResult(val events: List<AccountEvent>, val revision: Long)
