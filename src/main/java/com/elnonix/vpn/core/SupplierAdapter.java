package com.elnonix.vpn.core;

public final class SupplierAdapter implements functions.ThrowingSupplier {
    // Selects the target call.
    public final int kind;
    public final functions.ThrowingSupplier delegate;

    public SupplierAdapter(functions.ThrowingSupplier throwingSupplier, int kind) {
        this.kind = kind;
        this.delegate = throwingSupplier;
    }

    @Override
    public final Object invoke() {
        // Kind 0 stops observing other VPNs with this delegate; any other kind stops observing the
        // physical network.
        switch (this.kind) {
            case 0:
                return OtherVpnWatch.unobserve(this.delegate);
            default:
                return PhysicalNetwork.unobserve(this.delegate);
        }
    }
}
