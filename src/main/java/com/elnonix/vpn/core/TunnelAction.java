/*
 * Deferred action on one target: kind 0 stops the session of an AndroidTunnelHost handle, and any
 * other kind disarms a NoticeChannel; invoke returns the called method's result.
 */
package com.elnonix.vpn.core;

public final class TunnelAction implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final Object target;

    public TunnelAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidTunnelHost.AndroidTunnelHandle.stopSession((AndroidTunnelHost.AndroidTunnelHandle) this.target);
            default:
                return NoticeChannel.disarm((NoticeChannel) this.target);
        }
    }
}
