/*
 * Source of tunnel handles; adoptable falls back to untracked unless an implementation overrides
 * it.
 */
package com.elnonix.vpn.core;

public interface TunnelHost {

    default TunnelHandle adoptable() {
        return untracked();
    }

    TunnelHandle reserve(NativeTunnelSpec tunnelSpec);

    TunnelHandle untracked();
}
