/*
 * Deferred channel call that carries one string argument until invoke runs it.
 */
package com.elnonix.vpn.core;

public final class ChannelStringSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final FreeNetVpnChannel channel;
    public final String value;

    public ChannelStringSupplier(FreeNetVpnChannel freeNetVpnChannel, String value, int kind) {
        this.kind = kind;
        this.channel = freeNetVpnChannel;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // Kind 0 starts a session, kind 1 inspects one and any other kind ends one, each with the
        // captured string; the channel's return value becomes the result of invoke.
        switch (this.kind) {
            case 0:
                return this.channel.startSession(this.value);
            case 1:
                return this.channel.inspectSession(this.value);
            default:
                return this.channel.endSession(this.value);
        }
    }
}
