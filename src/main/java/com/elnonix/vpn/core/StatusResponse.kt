package com.elnonix.vpn.core

import java.io.InputStream

/** A status code and body stream; [close] releases them through [closer]. */
internal class StatusResponse(
    val code: Int,
    val body: InputStream,
    private val closer: () -> Unit,
) {
    /**
     * Each call invokes closer again, and the body is not closed here directly.
     */
    fun close() = closer()
}
