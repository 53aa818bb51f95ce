package com.elnonix.vpn.core;

public final class ReportSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final io.flutter.plugin.common.MethodChannel.Result result;

    public ReportSupplier(io.flutter.plugin.common.MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        // Kind 0 replies an empty map, 1 replies null, and every other value replies the
        // detached error.
        switch (this.kind) {
            case 0:
                this.result.success(java.util.Collections.emptyMap());
                return kotlin.Unit.INSTANCE;
            case 1:
                this.result.success(null);
                return kotlin.Unit.INSTANCE;
            default:
                this.result.error("detached", null, null);
                return kotlin.Unit.INSTANCE;
        }
    }
}
