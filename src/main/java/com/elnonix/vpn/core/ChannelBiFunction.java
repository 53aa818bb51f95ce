/*
 * Completion callback bound to one channel and one method result: apply casts the value to Boolean
 * and the error to Throwable, then hands both to FreeNetVpnChannel.replyBool and returns its
 * result.
 */
package com.elnonix.vpn.core;

public final class ChannelBiFunction implements java.util.function.BiFunction {
    public final FreeNetVpnChannel channel;
    public final io.flutter.plugin.common.MethodChannel.Result result;

    public ChannelBiFunction(FreeNetVpnChannel freeNetVpnChannel, io.flutter.plugin.common.MethodChannel.Result result) {
        this.channel = freeNetVpnChannel;
        this.result = result;
    }

    @Override
    public final Object apply(Object value, Object error) {
        return FreeNetVpnChannel.replyBool(this.channel, this.result, (Boolean) value, (Throwable) error);
    }
}
