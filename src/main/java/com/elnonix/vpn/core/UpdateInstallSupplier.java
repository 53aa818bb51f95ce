/*
 * Deferred update-install step on one file path: kind 0 prepares the path through the channel and
 * any other kind computes its sha256Hex; invoke returns the channel's result.
 */
package com.elnonix.vpn.core;

public final class UpdateInstallSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final UpdateInstallChannel channel;
    public final String path;

    public UpdateInstallSupplier(UpdateInstallChannel updateInstallChannel, String path, int kind) {
        this.kind = kind;
        this.channel = updateInstallChannel;
        this.path = path;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.channel.prepare(this.path);
            default:
                return this.channel.sha256Hex(this.path);
        }
    }
}
