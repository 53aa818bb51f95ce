/*
 * Handle to one native tunnel that can be launched, awaited until started or released,
 * snapshotted, checked for liveness and retired; stages defaults to an empty map.
 */
package com.elnonix.vpn.core;

import java.util.Map;

public interface TunnelHandle {

    boolean awaitReleased();

    NativeTunnelSnapshot awaitStarted(long timeoutMillis);

    String getId();

    void launch();

    boolean live();

    void retire();

    NativeTunnelSnapshot snapshot(long timeoutMillis);

    default Map<String, Long> stages() {
        return java.util.Collections.emptyMap();
    }
}
