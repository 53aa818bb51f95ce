/*
 * Owns the process's single native tunnel session. reserve claims the one slot, attach schedules
 * the start on a single worker thread, and a stop or failed start tears the session down on a
 * separate cleaner thread. A start writes the forwarder config, starts the Engine with a socket
 * Protector, establishes the VPN interface, then starts the HevNative forwarder on its descriptor.
 * After each blocking step it checks that the session is still current and not retired. Resources
 * are stored into the session under its resources lock as soon as they exist, so cleanup can
 * release whatever a start reached; the slot is cleared only when every resource is confirmed
 * gone.
 */
package com.elnonix.vpn.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os

import com.elnonix.vpn.core.xraymobile.Engine
import com.elnonix.vpn.core.xraymobile.Protector

import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.concurrent.withLock

internal object NativeTunnelRuntime {
    /**
     * The one reserved session, or null; ownership is decided by identity, not by id.
     */
    private val current = AtomicReference<NativeTunnelSession?>()
    /**
     * Runs starts and snapshots in submission order; the cleaner is a separate thread so a stop is
     * not queued behind a long start.
     */
    private val worker = Executors.newSingleThreadExecutor {
            runnable ->
        newWorkerThread(runnable)
    }
    private val cleaner = Executors.newSingleThreadExecutor {
            runnable ->
        newCleanerThread(runnable)
    }

    @JvmStatic
    fun newWorkerThread(runnable: Runnable): Thread = Thread(runnable, "freenet-native-owner")

    @JvmStatic
    fun newCleanerThread(runnable: Runnable): Thread = Thread(runnable, "freenet-native-cleaner")

    private val addressBase = SecureRandom().nextInt(1 shl 22)
    private val addressSequence = AtomicInteger()
    private val ruleAssets = listOf("geoip.dat", "geosite.dat")

    // Each session takes the first host address of its own /30 inside 10.0.0.0/8.
    private fun allocateTunnelAddress(): String {
        // getAndUpdate returns the old value, so steps 0 to 2^22 - 1 are handed out; the counter
        // then stays at 2^22, and every later call throws.
        val step = addressSequence.getAndUpdate( { value ->
            boundedIncrement(value)
        } )
        if (step !in 0 until (1 shl 22)) {
            throw IllegalStateException("vpn_address_space_exhausted")
        }
        val value = (((addressBase + step) and 0x003FFFFF) shl 2) + 1
        return "10.${value ushr 16}.${value ushr 8 and 0xff}.${value and 0xff}"
    }

    @JvmStatic
    fun boundedIncrement(value: Int): Int = if (value < 1 shl 22) value + 1 else value

    // True while the active network is this application's VPN and still carries
    // this session's tunnel address.
    private fun routeVisible(session: NativeTunnelSession): Boolean {
        // With no attached service there is no route to check.
        val service = session.service ?: return false
        val manager = service.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network)
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return false
        }
        // A VPN owned by another application never counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && capabilities.ownerUid != android.os.Process.myUid()) {
            return false
        }
        val properties = manager.getLinkProperties(network)
        if (properties == null || properties.interfaceName == null) {
            return false
        }
        val linkAddresses = properties.linkAddresses
        if (linkAddresses.isEmpty()) {
            return false
        }
        // Both the exact address and the /30 prefix set by startAttached must match.
        return linkAddresses.any { linkAddress ->
            linkAddress.address.hostAddress == session.tunnelIpv4 &&
                    linkAddress.prefixLength == 30
        }
    }

    // One observation of the session, taken on the worker thread. `owned` is
    // true only while the session is current and not retired; `routeOwned`
    // additionally requires the tunnel route to be visible.
    @JvmStatic
    fun snapshotOnWorker(session: NativeTunnelSession): NativeTunnelSnapshot {
        val owned = current.get() === session && !session.retired.get()
        val engine: Engine?
        val hevId: Long
        val descriptor: ParcelFileDescriptor?
        synchronized(session.resources) {
            engine = session.engine
            hevId = session.hevId
            descriptor = session.tun
        }
        val raw = if (owned && hevId != 0L) {
            HevNative.snapshot(hevId)
        } else {
            // All-zero fields fail the sane check below, so counters report 0.
            LongArray(TUNNEL_SNAPSHOT_FIELDS)
        }
        val routeOwned = owned && descriptor != null && routeVisible(session)
        val engineRunning = owned && engine != null && engine.isRunning()
        // Re-read ownership after the native observations to narrow the
        // check-then-act window; the worker still owns every mutation.
        val fresh = owned && current.get() === session && !session.retired.get()
        // Requires all 11 fields, with field 0 echoing this session's forwarder id and field 3 set
        // to the observed flag; only then are the byte and failure fields used.
        val sane = fresh && raw.size == TUNNEL_SNAPSHOT_FIELDS && raw[0] == hevId && raw[3] == TUNNEL_OBSERVED
        // Each snapshot increments the plain revision field, which relies on snapshots running on
        // the worker thread; engineId is empty while no engine exists.
        return NativeTunnelSnapshot(
            sessionId = session.id,
            revision = ++session.revision,
            engineId = engine?.sessionID().orEmpty(),
            hevId = hevId,
            engineRunning = fresh && engineRunning,
            tunEstablished = fresh && routeOwned,
            forwarderRunning = sane && raw[1] == TUNNEL_RUNNING && raw[2] == 1L,
            uploadedBytes = if (sane) raw[4] else 0L,
            downloadedBytes = if (sane) raw[5] else 0L,
            protectorCalls = session.protectorCalls.get(),
            forwarderFailureStage = if (sane) raw[9] else 0L,
            forwarderFailureErrno = if (sane) raw[10] else 0L,
        )
    }

    private fun awaitReadyOnWorker(session: NativeTunnelSession, timeoutMs: Long) {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // Polls every READY_POLL_MS, about 40 snapshots within 4000 ms, and returns quietly on
        // timeout, so a start can complete before every component reports ready.
        while (SystemClock.elapsedRealtime() < deadline) {
            val observed = snapshotOnWorker(session)
            if (observed.engineRunning && observed.tunEstablished &&
                observed.forwarderRunning
            ) return
            // A retired or replaced session ends the wait early; the caller's checkCurrent then
            // fails.
            if (session.retired.get() || current.get() !== session) return
            Thread.sleep(READY_POLL_MS)
        }
    }

    /**
     * Returns whatever session holds the slot, whether or not it ever started.
     */
    fun orphan(): NativeTunnelSession? = current.get()

    fun reserve(spec: NativeTunnelSpec): NativeTunnelSession {
        // The address is allocated before the slot is claimed, so a refused reserve still uses up
        // a step.
        val session = NativeTunnelSession(spec, allocateTunnelAddress())
        while (true) {
            if (current.compareAndSet(null, session)) return session
            // The loop repeats only if the slot was emptied between the failed compareAndSet and
            // this read.
            if (current.get() != null) {
                throw IllegalStateException("vpn_runtime_owned")
            }
        }
    }

    fun attach(session: NativeTunnelSession, service: FreeNetVpnService) {
        // A session that lost the slot is handed back so the service stops.
        if (current.get() !== session) {
            service.release(session)
            return
        }
        if (session.retired.get()) {
            // A retired session still holding the slot is cleaned up with this
            // service attached, so its release reaches the service.
            session.service = service
            cleaner.execute { cleanupAttached(session) }
            return
        }
        // Only one start may be scheduled per session.
        if (!session.attached.compareAndSet(false, true)) return
        // Tells cleanup that a start was scheduled, so it waits for startUnwound before deciding
        // on release.
        session.startScheduled.set(true)
        worker.execute { startAttached(service, session) }
    }

    @JvmStatic
    fun cleanupAttached(session: NativeTunnelSession) {
        runCatching { cleanup(session, releaseService = true) }
    }

    @JvmStatic
    fun startAttached(service: FreeNetVpnService, session: NativeTunnelSession) {
            // Stage durations in entry order; enter records the phase being left, so entering
            // consent at 100 ms and files at 130 ms stores consent = 30.
            val start = LinkedHashMap<String, Long>()
            val startBegin = SystemClock.elapsedRealtime()
            var phase = "init"
            var since = startBegin
            fun enter(name: String) {
                val now = SystemClock.elapsedRealtime()
                if (phase != "init") start[phase] = now - since
                phase = name
                since = now
            }
            session.service = service
            try {
                checkCurrent(session)
                enter("consent")
                // A non-null intent means this app has not been granted VPN consent.
                if (VpnService.prepare(service) != null) {
                    throw IllegalStateException("vpn_consent_required")
                }
                val spec = checkNotNull(session.spec)
                // Owner-only directory (0700) and config file (0600).
                enter("files")
                val nativeDir = File(service.noBackupFilesDir, "native-tunnel")
                check(nativeDir.isDirectory || nativeDir.mkdir())
                Os.chmod(nativeDir.absolutePath, 0b111000000)
                // A fresh temp name for each start, recorded in the session before writing so
                // deleteConfig removes it even if the write fails.
                val config = File.createTempFile("hev-", ".yml", nativeDir)
                synchronized(session.resources) { session.config = config }
                Os.chmod(config.absolutePath, 0b110000000)
                FileOutputStream(config).use {
                    it.write(hevTunnelConfig(spec, session.tunnelIpv4).toByteArray(Charsets.UTF_8))
                }

                // The engine calls this for each socket to keep it out of the tunnel. It succeeds
                // only while this session is current and counts successful protects, and ownership
                // is checked again after protect so that a stop racing the call returns false.
                val protector = Protector { fd ->
                    if (current.get() !== session || session.retired.get()) {
                        false
                    } else {
                        val protected = try {
                            service.protect(fd)
                        } catch (_: Exception) {
                            false
                        }
                        if (protected) session.protectorCalls.incrementAndGet()
                        protected && !session.retired.get() && current.get() === session
                    }
                }
                // The engine is published before the rule files are copied, so
                // cleanup reaches it if a later step fails.
                val engine = Engine(protector)
                synchronized(session.resources) { session.engine = engine }
                enter("rules")
                val rulesDir = File(service.noBackupFilesDir, "engine-rules")
                check(rulesDir.isDirectory || rulesDir.mkdir())
                Os.chmod(rulesDir.absolutePath, 0b111000000)
                copyRuleAssets(service, rulesDir)

                DebugFaults.sleepStart(service)

                enter("engine")
                engine.start(spec.xrayJson, rulesDir.absolutePath)
                checkCurrent(session)

                enter("establish")
                // MTU 1500 matches the forwarder config; the interface gets the /30 address, and
                // the other host of the block is used as the DNS server.
                val builder = service.Builder()
                    .setSession("FreeNet VPN")
                    .setMtu(1500)
                    .addAddress(session.tunnelIpv4, 30)
                    .setBlocking(false)
                for (route in spec.routes) {
                    builder.addRoute(route.first, route.second)
                }
                builder.addDnsServer(tunnelPeer(session.tunnelIpv4))
                // When set, only that application's traffic is routed into the tunnel.
                spec.onlyApplication?.let(builder::addAllowedApplication)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMetered(false)
                }

                // Announce our own tunnel before the platform can make it visible.
                OtherVpnWatch.ourTunnelOpening()
                // A null descriptor, as when consent was withdrawn meanwhile, fails the establish
                // stage.
                val descriptor = builder.establish() ?: throw IllegalStateException("vpn_establish_failed")
                synchronized(session.resources) { session.tun = descriptor }
                checkCurrent(session)

                enter("forwarder")
                val hevId = HevNative.create()
                // Stored before the check, so stopForwarder sees any nonzero id; a zero or
                // negative id fails with forwarder_runtime_owned.
                synchronized(session.resources) { session.hevId = hevId }
                check(hevId > 0) { "forwarder_runtime_owned" }
                check(HevNative.start(hevId, config.absolutePath, descriptor.fd))
                checkCurrent(session)

                // Wait, bounded by READY_WAIT_MS, for engine, route and forwarder
                // to report ready before completing the start.
                enter("ready")
                awaitReadyOnWorker(session, READY_WAIT_MS)
                checkCurrent(session)

                enter("done")
                start["total"] = SystemClock.elapsedRealtime() - startBegin
                session.startStages = start.toMap()
                // The first snapshot, with the stage timings, completes started for callers
                // awaiting the start.
                session.started.complete(snapshotOnWorker(session).copy(stages = session.startStages))
            } catch (error: Throwable) {
                // The failing stage is captured before enter() moves on; only the
                // stage name, never the exception detail, is published.
                val cause = phase
                enter("failed")
                start["total"] = SystemClock.elapsedRealtime() - startBegin
                session.startStages = start.toMap()
                // Retired before started completes, so isLive and the Protector refuse at once.
                session.retired.set(true)
                // checkCurrent's message marks a session that was stopped or replaced; any other
                // error reports only the stage, as in vpn_start_failed:engine.
                val superseded = error is IllegalStateException &&
                        error.message == "vpn_session_retired"
                session.started.completeExceptionally(
                    IllegalStateException(
                        if (superseded) "vpn_session_retired" else "vpn_start_failed:$cause"
                    )
                )
                // releaseService = false: this runs before the finally completes startUnwound, so
                // cleanup must not wait on it.
                cleanup(session, releaseService = false)
            } finally {
                // Lets a waiting cleanup() know the start has unwound.
                session.startUnwound.complete(Unit)
            }
    }

    // Matches on the session's identity and liveness, never on its id.
    fun isLive(session: NativeTunnelSession): Boolean =
        current.get() === session && !session.retired.get() &&
            session.started.isDone && !session.started.isCompletedExceptionally

    /**
     * Only the current session can be found; a null or stale id returns null, since ids are UUID
     * strings.
     */
    fun find(id: String?): NativeTunnelSession? =
        current.get()?.takeIf { it.id == id }

    /**
     * Runs on the worker, so the snapshot queues behind any start in progress.
     */
    fun inspect(session: NativeTunnelSession): CompletableFuture<NativeTunnelSnapshot> =
        submit { snapshotOnWorker(session) }

    // Retirement is immediate; cleanup continues on the cleaner thread.
    fun stop(session: NativeTunnelSession): CompletableFuture<Boolean> {
        // Set before queuing, so the start's next checkCurrent and the Protector refuse at once.
        session.retired.set(true)
        val future = CompletableFuture<Boolean>()
        cleaner.execute { cleanupAndComplete(future, session) }
        return future
    }

    @JvmStatic
    fun cleanupAndComplete(future: CompletableFuture<Boolean>, session: NativeTunnelSession) {
            try {
                // Completes with false when resources remain or the start did not unwind in time,
                // in which case the session keeps the slot.
                future.complete(cleanup(session, releaseService = true))
            } catch (_: Throwable) {
                future.completeExceptionally(IllegalStateException("vpn_native_failed"))
            }
    }

    // Failure details are discarded; callers only see vpn_native_failed.
    private fun <T> submit(action: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        worker.execute { completeWithAction(future, action) }
        return future
    }

    @JvmStatic
    fun <T> completeWithAction(future: CompletableFuture<T>, action: () -> T) {
            try {
                future.complete(action())
            } catch (_: Throwable) {
                future.completeExceptionally(IllegalStateException("vpn_native_failed"))
            }
    }

    private fun checkCurrent(session: NativeTunnelSession) {
        check(current.get() === session && !session.retired.get()) { "vpn_session_retired" }
    }

    private const val START_UNWIND_MS = 12_000L

    /**
     * Makes one pass over the resources that exist now. If a start is still running, it waits for
     * that start to unwind, then sweeps again for resources the start stored meanwhile. If the
     * start has not unwound in time, it returns false without releasing the slot.
     */
    private fun cleanup(session: NativeTunnelSession, releaseService: Boolean): Boolean {
        session.retired.set(true)
        val startBegin = SystemClock.elapsedRealtime()
        // A scheduled start that has not unwound yet is waited out, bounded by
        // START_UNWIND_MS, before the pass whose result decides the release.
        val armed =
            releaseService && session.startScheduled.get() &&
                !session.startUnwound.isDone
        var report = runPass(session)
        val stages = LinkedHashMap(report.stages)
        if (armed) {
            val awaited = SystemClock.elapsedRealtime()
            val unwound =
                runCatching { session.startUnwound.get(START_UNWIND_MS, TimeUnit.MILLISECONDS) }.isSuccess
            stages["unwind"] = SystemClock.elapsedRealtime() - awaited
            if (!unwound) {
                stages["total"] =
                    SystemClock.elapsedRealtime() - startBegin
                // Engine stop diagnostics, if any, are added to the timings.
                stages += StopDiagnostics.toStages(session.stopDiag)
                session.stopStages = stages
                return false
            }
            report = runPass(session)
            // The second pass's stages are prefixed so they do not overwrite the first.
            for ((name, duration) in report.stages) {
                // A second-pass step is stored as sweep.<step>; the overall total is set below.
                if (name != "total") stages["sweep.$name"] = duration
            }
        }
        stages["total"] = SystemClock.elapsedRealtime() - startBegin
        stages += StopDiagnostics.toStages(session.stopDiag)
        session.stopStages = stages
        return finalizeRelease(session, report)
    }

    private fun runPass(session: NativeTunnelSession): CleanupReport =
        session.cleanupLock.withLock {
            SessionCleanup(
                { stopForwarder(session) }, { closeTun(session) },
                { stopEngine(session) }, { deleteConfig(session) },
                { SystemClock.elapsedRealtime() },
            ).runRetrying(retryable = { hasNoCloseFailure(session) })
        }

    @JvmStatic
    fun hasNoCloseFailure(session: NativeTunnelSession): Boolean =
        synchronized(session.resources) { !session.closeFailed }

    private fun finalizeRelease(session: NativeTunnelSession, report: CleanupReport): Boolean {
        // The report alone is not enough: every handle must also be cleared, and no tunnel close
        // may have failed.
        val released = report.released && synchronized(session.resources) {
            session.engine == null &&
                session.hevId == 0L &&
                session.tun == null &&
                session.config == null &&
                !session.closeFailed
        }
        if (released) {
            // The spec holds the engine config; it does not outlive the session.
            session.spec = null
            while (!current.compareAndSet(session, null) && current.get() === session) {
                // Retry only while this session is still the current one.
            }
            // Ends the wait for any caller still awaiting started; an already completed future is
            // left unchanged.
            session.started.completeExceptionally(IllegalStateException("vpn_session_retired"))
            // The service stops only through this post, and only if it still holds this session.
            session.service?.release(session)
            session.service = null
        }
        return released
    }

    @JvmStatic
    fun closeTun(session: NativeTunnelSession): Boolean {
        val descriptor: ParcelFileDescriptor?
        synchronized(session.resources) {
            descriptor = session.tun
            // Cleared before closing, so the descriptor is never closed twice; after a failed
            // close, only closeFailed records it.
            session.tun = null
        }
        if (descriptor == null) {
            // ourTunnelClosed is reported on each successful path, including when no descriptor
            // was ever set.
            OtherVpnWatch.ourTunnelClosed()
            return true
        }
        return try {
            descriptor.close()
            OtherVpnWatch.ourTunnelClosed()
            true
        } catch (_: Throwable) {
            // A failed close keeps the session from ever being released.
            synchronized(session.resources) { session.closeFailed = true }
            false
        }
    }

    @JvmStatic
    fun deleteConfig(session: NativeTunnelSession): Boolean {
        val config =
            synchronized(session.resources) { session.config }
                ?: return true
        // A missing file counts as deleted; the field is cleared only if it still names this file.
        val deleted = !config.exists() || config.delete()
        if (deleted) synchronized(session.resources) { if (session.config === config) session.config = null }
        return deleted
    }

    private fun copyRuleAssets(context: Context, directory: File) {
        // An installed rule copy is stale once the package was updated after it
        // was written.
        val apkMillis = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        for (name in ruleAssets) {
            val destination = File(directory, name)
            if (destination.isFile && destination.length() > 0L &&
                destination.lastModified() >= apkMillis
            ) continue
            // The copy is written to a .partial file, synced, then renamed, so an interrupted copy
            // never sits under the final name.
            val partial = File(directory, "$name.partial")
            try {
                context.assets.open(name).use { input ->
                    FileOutputStream(partial).use { output ->
                        input.copyTo(output)
                        output.flush()
                        output.fd.sync()
                    }
                }
                check(partial.length() > 0L) { "rule_asset_empty" }
                check(partial.renameTo(destination)) { "rule_asset_commit_failed" }
            } finally {
                // Removes any partial file left after a failure.
                if (partial.exists()) partial.delete()
            }
        }
    }

    // A failed engine stop keeps the engine and records its stop diagnostics.
    @JvmStatic
    fun stopEngine(session: NativeTunnelSession): Boolean {
        val engine =
            synchronized(session.resources) { session.engine }
                ?: return true
        // --- Debug fault injection
        DebugFaults.sleepEngineStop(session.service)
        if (DebugFaults.failEngineStopOnce(session.service)) {
            throw IllegalStateException("debug_engine_stop_failed")
        }
        // --- End debug fault injection
        try {
            engine.stop()
        } catch (error: Throwable) {
            session.stopDiag = try {
                // A null diagnostics string throws on !! and is recorded as empty.
                engine.stopDiagnostics()!!
            } catch (_: Throwable) {
                ""
            }
            // Rethrown so the pass sees this step fail; the engine stays in the session for a
            // later attempt.
            throw error
        }
        synchronized(session.resources) {
            if (session.engine === engine) session.engine = null
        }
        return true
    }

    @JvmStatic
    fun stopForwarder(session: NativeTunnelSession): Boolean {
        val hevId =
            synchronized(session.resources) {
                session.hevId
            }
        if (hevId == 0L) return true
        val stopped = HevNative.stop(hevId)
        // Cleared only if the id is unchanged; a failed stop leaves it for the next pass.
        if (stopped) synchronized(session.resources) { if (session.hevId == hevId) session.hevId = 0L }
        return stopped
    }

    internal fun tunnelPeer(tunnelIpv4: String): String {
        val parts = tunnelIpv4.split(".")
        if (parts.size != 4) {
            throw IllegalStateException("vpn_address_malformed")
        }
        val last = parts[3].toInt()
        return "${parts[0]}.${parts[1]}.${parts[2]}.${last + 1}"
    }

    private const val TUNNEL_RUNNING = 1L

    private const val TUNNEL_OBSERVED = 1L

    /**
     * snapshotOnWorker reads fields 0 to 10 of HevNative.snapshot.
     */
    private const val TUNNEL_SNAPSHOT_FIELDS = 11

    private const val READY_WAIT_MS = 4_000L
    private const val READY_POLL_MS = 100L
}


/**
 * Builds the forwarder's YAML, with the tunnel MTU and address and the local SOCKS5 port and
 * credentials from the spec.
 */
internal fun hevTunnelConfig(spec: NativeTunnelSpec, tunnelIpv4: String): String =
  """tunnel:
  mtu: 1500
  ipv4: $tunnelIpv4
socks5:
  address: 127.0.0.1
  port: ${spec.socksPort}
  udp: 'udp'
  username: '${spec.socksUser}'
  password: '${spec.socksPassword}'
misc:
  log-file: null
"""
