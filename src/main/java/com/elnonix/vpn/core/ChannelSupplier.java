/*
 * Deferred notification on a captured channel: kind 0 reports a network change and any other kind
 * reports a foreign VPN, both through static FreeNetVpnChannel methods whose result invoke
 * returns.
 */
package com.elnonix.vpn.core;

public final class ChannelSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final FreeNetVpnChannel channel;

    public ChannelSupplier(FreeNetVpnChannel freeNetVpnChannel, int kind) {
        this.kind = kind;
        this.channel = freeNetVpnChannel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return FreeNetVpnChannel.notifyNetworkChanged(this.channel);
            default:
                return FreeNetVpnChannel.notifyForeignVpn(this.channel);
        }
    }
}
