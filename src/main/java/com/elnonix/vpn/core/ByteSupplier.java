/*
 * Deferred call on the shared SecretStore: kind 0 seals the captured bytes, any other kind opens
 * them, and invoke returns whatever the store returns.
 */
package com.elnonix.vpn.core;

public final class ByteSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final byte[] bytes;

    public ByteSupplier(byte[] bytes, int kind) {
        this.kind = kind;
        this.bytes = bytes;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SecretStore.INSTANCE.seal(this.bytes);
            default:
                return SecretStore.INSTANCE.open(this.bytes);
        }
    }
}
