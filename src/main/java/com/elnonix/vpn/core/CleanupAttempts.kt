/*
 * Shares one cleanup attempt among callers under a lock. The supplied start action runs again only
 * after the previous attempt finished without a true result.
 */
package com.elnonix.vpn.core

import java.util.concurrent.CompletableFuture

class CleanupAttempts(private val start: () -> CompletableFuture<Boolean>) {
    private val lock = Any()
    private var attempt: CompletableFuture<Boolean>? = null

    // Reuses a pending or successful attempt; otherwise starts a new one.
    fun current(): CompletableFuture<Boolean> = synchronized(lock) {
        attempt?.takeIf { !it.isDone || succeeded(it) } ?: start.invoke()
            .also { attempt = it }
    }

    fun released() = synchronized(lock) {
        // True only once the last attempt has finished with true. A pending, failed or
        // never-started attempt gives false.
        attempt?.takeIf(CompletableFuture<*>::isDone)?.let(::succeeded) ?: false
    }

    private fun succeeded(future: CompletableFuture<Boolean>): Boolean =
        runCatching { future.getNow(false)!! }.getOrDefault(false)
}
