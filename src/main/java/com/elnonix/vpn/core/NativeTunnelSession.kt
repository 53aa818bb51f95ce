/*
 * Holds the state of one tunnel session, shared by the service, the worker thread and the cleaner
 * thread. Atomic and volatile fields are read without locking. config, tun, hevId, closeFailed and
 * engine are written under the resources lock, and revision is changed only by snapshots.
 */
package com.elnonix.vpn.core

import android.os.ParcelFileDescriptor
import com.elnonix.vpn.core.xraymobile.Engine
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

internal class NativeTunnelSession(spec: NativeTunnelSpec?, val tunnelIpv4: String) {
  val id: String = UUID.randomUUID().toString()
  /**
   * Completes with the first snapshot after a successful start, or exceptionally when the start
   * fails or the session is released.
   */
  val started = CompletableFuture<NativeTunnelSnapshot>()

  /**
   * Set to null on release, since it carries the engine config and the SOCKS credentials.
   */
  @Volatile internal var spec = spec
  @Volatile internal var service: FreeNetVpnService? = null
  internal val retired = AtomicBoolean()
  internal val attached = AtomicBoolean()
  internal val protectorCalls = AtomicInteger()
  internal val resources = Any()
  internal val cleanupLock = ReentrantLock()
  internal val startScheduled = AtomicBoolean()
  /**
   * Completed by the start's finally block; cleanup waits on it.
   */
  internal val startUnwound = CompletableFuture<Unit>()
  @Volatile internal var startStages: Map<String, Long> = emptyMap()
  @Volatile internal var stopStages: Map<String, Long> = emptyMap()
  @Volatile internal var stopDiag: String = ""
  internal var revision = 0L
  internal var config: File? = null
  internal var tun: ParcelFileDescriptor? = null
  internal var hevId = 0L
  internal var closeFailed = false
  internal var engine: Engine? = null
}
