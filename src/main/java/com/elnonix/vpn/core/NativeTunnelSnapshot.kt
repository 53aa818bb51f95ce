/*
 * Holds one reading of native tunnel state: running flags, byte counters, forwarder failure stage
 * and errno, and per-stage values.
 */
package com.elnonix.vpn.core

data class NativeTunnelSnapshot(
    val sessionId: String,
    val revision: Long,
    val engineId: String,
    val hevId: Long,
    val engineRunning: Boolean,
    val tunEstablished: Boolean,
    val forwarderRunning: Boolean,
    val uploadedBytes: Long,
    val downloadedBytes: Long,
    val protectorCalls: Int,
    val forwarderFailureStage: Long,
    val forwarderFailureErrno: Long,
    val stages: Map<String, Long> = emptyMap()
)
