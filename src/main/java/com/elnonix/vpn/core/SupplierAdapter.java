/*
 * Deferred unregister step: invoke passes the captured function itself, not its result, to
 * OtherVpnWatch.unobserve for kind 0 or to PhysicalNetwork.unobserve otherwise, then returns Unit.
 * The delegate is never called here.
 */
package com.elnonix.vpn.core;

public final class SupplierAdapter implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final kotlin.jvm.functions.Function0 delegate;

    public SupplierAdapter(kotlin.jvm.functions.Function0 throwingSupplier, int kind) {
        this.kind = kind;
        this.delegate = throwingSupplier;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                OtherVpnWatch.unobserve(this.delegate);
                return kotlin.Unit.INSTANCE;
            default:
                PhysicalNetwork.unobserve(this.delegate);
                return kotlin.Unit.INSTANCE;
        }
    }
}
