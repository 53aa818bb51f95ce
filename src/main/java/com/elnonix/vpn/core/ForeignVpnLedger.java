/*
 * Tracks which VPN networks, keyed by K, belong to our own tunnel, so that any other VPN can be
 * reported as foreign. Networks enter through available and leave through lost. ourTunnelOpening
 * must run before our tunnel's network appears, so that the next unclaimed network is taken as
 * ours. The sets are plain HashSets with no locking, so callers must order their calls.
 */
package com.elnonix.vpn.core;

import java.util.HashSet;

public final class ForeignVpnLedger<K> {
    private final HashSet<K> vpn = new HashSet<>();
    private final HashSet<K> ours = new HashSet<>();
    private final HashSet<K> lingering = new HashSet<>();
    private boolean ourOpen;

    /**
     * Only the first new network seen while our tunnel is opening is claimed. For example, after
     * ourTunnelOpening, available(A) claims A, and a later available(B) leaves B foreign.
     */
    public final void available(K key) {
        this.vpn.add(key);
        if (!this.ourOpen || !this.ours.isEmpty() || this.lingering.contains(key)) {
            return;
        }
        this.ours.add(key);
    }

    // A VPN network that is neither our tunnel nor left over from an earlier one counts as foreign.
    public final boolean foreignActive() {
        if (this.vpn.isEmpty()) {
            return false;
        }
        for (K key : this.vpn) {
            if (!this.ours.contains(key) && !this.lingering.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Losing the claimed network also clears the opening flag, so no later network is claimed
     * until ourTunnelOpening runs again.
     */
    public final void lost(K key) {
        this.vpn.remove(key);
        if (this.ours.remove(key)) {
            this.ourOpen = false;
        }
        this.lingering.remove(key);
    }

    public final void ourTunnelClosed() {
        this.ourOpen = false;
    }

    /**
     * Networks of the previous tunnel move to lingering, so they are neither reclaimed nor
     * reported as foreign while they stay up.
     */
    public final void ourTunnelOpening() {
        this.ourOpen = true;
        this.lingering.addAll(this.ours);
        this.ours.clear();
    }
}
