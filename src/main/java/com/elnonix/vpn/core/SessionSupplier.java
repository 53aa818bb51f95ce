/*
 * Deferred NativeTunnelRuntime step on one captured session; invoke returns the runtime's result.
 */
package com.elnonix.vpn.core;

public final class SessionSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final NativeTunnelSession session;

    public SessionSupplier(NativeTunnelSession nativeTunnelSession, int kind) {
        this.kind = kind;
        this.session = nativeTunnelSession;
    }

    @Override
    public final Object invoke() {
        // Kind 0 takes a snapshot, 1 stops the forwarder, 2 closes the tun, 3 stops the engine, 4
        // deletes the config, and any other kind calls hasNoCloseFailure.
        switch (this.kind) {
            case 0:
                return NativeTunnelRuntime.snapshotOnWorker(this.session);
            case 1:
                return NativeTunnelRuntime.stopForwarder(this.session);
            case 2:
                return NativeTunnelRuntime.closeTun(this.session);
            case 3:
                return NativeTunnelRuntime.stopEngine(this.session);
            case 4:
                return NativeTunnelRuntime.deleteConfig(this.session);
            default:
                return NativeTunnelRuntime.hasNoCloseFailure(this.session);
        }
    }
}
