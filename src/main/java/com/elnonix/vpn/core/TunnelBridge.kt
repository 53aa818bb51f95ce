package com.elnonix.vpn.core

/**
 * Holds the single live native tunnel, owned by one clientId at a time, and guards the one-time
 * recovery of orphaned tunnels per admission. The native backend is reached only through [TunnelHost].
 */
internal class TunnelBridge(private val host: TunnelHost) {
    /** The live owner: its clientId, its tunnel handle and whether a stop was requested. */
    class Slot(val clientId: String, val handle: TunnelHandle) {
        @Volatile var stopRequested = false
    }

    /**
     * All fields below are read and written only under lock.
     */
    private var owner: Slot? = null
    private var admitted = 0L
    private var reservedBy = -1L
    private var recoveryUsedBy = -1L
    private var recovering = false

    /** Recently spent clientIds in FIFO order, capped at [SPENT_HISTORY]. */
    private val spent = ArrayDeque<String>()

    private val lock = Any()

    /** Starts a new admission and returns its id. */
    fun admitEngine(): Long = synchronized(lock) {
        // Only the latest id passes the recovery checks, and older ids are rejected.
        admitted++
        admitted
    }

    /**
     * Once per admission, hands the still-live tunnel (or one the host can adopt) to [clientId].
     * Returns null when there is nothing to adopt.
     */
    fun adoptOrphan(clientId: String, admissionId: Long): TunnelHandle? {
        synchronized(lock) {
            if (admissionId != admitted) {
                throw IllegalStateException("vpn_recovery_not_admitted")
            }
            if (recovering) {
                throw IllegalStateException("vpn_recovery_in_progress")
            }
            if (recoveryUsedBy == admissionId) {
                throw IllegalStateException("vpn_recovery_spent")
            }
            // Once reserve ran under this admission, recovery is refused for it.
            if (reservedBy == admissionId) {
                throw IllegalStateException("vpn_recovery_after_use")
            }
            if (spent.contains(clientId)) {
                throw IllegalStateException("vpn_ticket_reused")
            }
            val current = owner
            val handle = if (current != null) {
                // A slot marked for stop or no longer live is not handed over. The host is asked
                // only when there is no owner.
                current.handle.takeIf { !current.stopRequested && it.live() }
            } else {
                host.adoptable()
            }
            if (handle != null) {
                owner = Slot(clientId, handle)
                reservedBy = admitted
                recoveryUsedBy = admissionId
                // The history is FIFO with a cap of 32, so a clientId dropped from it is accepted
                // again.
                if (spent.size >= SPENT_HISTORY) {
                    spent.removeFirst()
                }
                spent.addLast(clientId)

                return handle
            }
        }
        return null
    }

    /**
     * Once per admission, stops the current owner and any untracked native tunnel. Returns false
     * when either of them did not release.
     */
    fun releaseOrphan(admissionId: Long): Boolean {
        val stopping: Slot? = synchronized(lock) {
            if (admissionId != admitted) {
                throw IllegalStateException("vpn_recovery_not_admitted")
            }
            if (recovering) {
                throw IllegalStateException("vpn_recovery_in_progress")
            }
            if (recoveryUsedBy == admissionId) {
                throw IllegalStateException("vpn_recovery_spent")
            }
            if (reservedBy == admissionId) {
                throw IllegalStateException("vpn_recovery_after_use")
            }
            // Set under lock because stopping runs without it. Meanwhile reserve and other
            // recovery calls are refused.
            recovering = true
            owner
        }
        return try {
            if (stopping != null) {
                stopping.stopRequested = true
                stopping.handle.retire()
                // The owner stays and recovery is not spent, so the same admission may try again.
                if (!stopping.handle.awaitReleased()) {
                    synchronized(lock) { recovering = false }
                    return false
                }
                synchronized(lock) {
                    // Identity check: only the slot stopped here is cleared, not a replacement.
                    if (owner === stopping) {
                        owner = null
                    }
                }
            }
            val untracked = host.untracked()
            if (untracked == null) {
                synchronized(lock) {
                    recovering = false
                    // Recovery counts as used only when everything was released.
                    recoveryUsedBy = admissionId
                }
                return true
            }
            untracked.retire()
            val released = untracked.awaitReleased()
            synchronized(lock) {
                recovering = false
                if (released) {
                    recoveryUsedBy = admissionId
                }
            }
            released
        } catch (error: Throwable) {
            // Recovery is not marked spent, but the in-progress flag must not stay set.
            synchronized(lock) { recovering = false }
            throw error
        }
    }

    /** The live slot when [clientId] owns it, else null. */
    private fun current(clientId: String): Slot? = synchronized(lock) {
        owner?.takeIf { it.clientId == clientId }
    }

    /** The live slot for [clientId]; throws when it is unknown or already retired. */
    private fun require(clientId: String): Slot {
        val slot = current(clientId) ?: throw IllegalStateException("vpn_session_unknown")
        if (slot.stopRequested) {
            throw IllegalStateException("vpn_session_retired")
        }

        return slot
    }

    /** Whether [clientId] owns the live slot. */
    fun ownedBy(clientId: String): Boolean = current(clientId) != null

    /** Stops and verifies the current [clientId] owner; any other clientId is rejected. */
    fun release(clientId: String): Boolean {
        val (released, _) = releaseDetailed(clientId)

        return released
    }

    /**
     * Stops the live tunnel if [clientId] owns it and returns whether it was released together with
     * the handle's stages. Without an owner it reports released; a non-owner gets false and no stages.
     */
    fun releaseDetailed(clientId: String): Pair<Boolean, Map<String, Long>> {
        val stopping = synchronized(lock) {
            val current = owner ?: return true to emptyMap()
            if (current.clientId != clientId) {
                return false to emptyMap()
            }
            // Set under lock so that require, inspect and start reject this slot at once.
            current.stopRequested = true

            current
        }
        stopping.handle.retire()
        val released = stopping.handle.awaitReleased()
        synchronized(lock) {
            // On failure the slot stays owner with stopRequested set, so reserve keeps refusing.
            if (released && owner === stopping) {
                owner = null
            }
        }
        return released to stopping.handle.stages()
    }

    /** Snapshots the live tunnel of [clientId]; throws if it was retired meanwhile. */
    fun inspect(clientId: String, timeoutMs: Long): NativeTunnelSnapshot {
        val slot = require(clientId)
        val snapshot = slot.handle.snapshot(timeoutMs)
        // The snapshot was taken without the lock, so ownership is checked again afterwards.
        if (slot.stopRequested || current(clientId) !== slot) {
            throw IllegalStateException("vpn_session_retired")
        }

        return snapshot
    }

    /**
     * Reserves the single live handle for [clientId]; fails while any owner exists or when
     * [clientId] was already spent.
     */
    fun reserve(clientId: String, spec: NativeTunnelSpec): TunnelHandle = synchronized(lock) {
        if (recovering) {
            throw IllegalStateException("vpn_recovery_in_progress")
        }
        owner?.let {
            throw IllegalStateException(
                if (it.clientId == clientId) "vpn_ticket_reused" else "vpn_bridge_owned",
            )
        }
        if (spent.contains(clientId)) {
            throw IllegalStateException("vpn_ticket_reused")
        }
        val handle = host.reserve(spec)
        owner = Slot(clientId, handle)
        // Marks this admission as used, which blocks its later recovery.
        reservedBy = admitted
        if (spent.size >= SPENT_HISTORY) {
            spent.removeFirst()
        }
        spent.addLast(clientId)

        handle
    }

    /** Requests a stop of the live tunnel if [clientId] still owns it. */
    fun retire(clientId: String) {
        val slot = synchronized(lock) {
            val current = owner?.takeIf { it.clientId == clientId } ?: return
            current.stopRequested = true

            current
        }
        // The stop is only requested, not awaited. The slot stays owner until a release.
        slot.handle.retire()
    }

    /** Starts exactly [clientId]; stale or mismatched requests never reach the native tunnel. */
    fun start(clientId: String, timeoutMs: Long): NativeTunnelSnapshot {
        val slot = require(clientId)
        // Launch runs without the lock. A concurrent retire is caught by the check below.
        slot.handle.launch()
        val snapshot = slot.handle.awaitStarted(timeoutMs)
        if (slot.stopRequested || current(clientId) !== slot) {
            throw IllegalStateException("vpn_session_retired")
        }

        return snapshot
    }

    private companion object {
        /** Maximum number of spent clientIds remembered. */
        const val SPENT_HISTORY = 32
    }
}
