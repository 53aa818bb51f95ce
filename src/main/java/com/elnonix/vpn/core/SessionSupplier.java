package com.elnonix.vpn.core;

public final class SessionSupplier implements functions.ThrowingSupplier {
    // Selects the target call.
    public final int kind;
    public final NativeTunnelSession session;

    public SessionSupplier(NativeTunnelSession nativeTunnelSession, int kind) {
        this.kind = kind;
        this.session = nativeTunnelSession;
    }

    @Override
    public final Object invoke() {
        // Kinds 1 to 4 are separate stop stages: forwarder, TUN device, engine and config; kind 5
        // and up check for close failures.
        switch (this.kind) {
            case 0:
                return NativeTunnelRuntime.snapshot(this.session);
            case 1:
                return NativeTunnelRuntime.stopForwarderStage(this.session);
            case 2:
                return NativeTunnelRuntime.closeTunStage(this.session);
            case 3:
                return NativeTunnelRuntime.stopEngineStage(this.session);
            case 4:
                return NativeTunnelRuntime.deleteConfigStage(this.session);
            default:
                return NativeTunnelRuntime.hasNoCloseFailure(this.session);
        }
    }
}
