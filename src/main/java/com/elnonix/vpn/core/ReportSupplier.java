package com.elnonix.vpn.core;

public final class ReportSupplier implements functions.ThrowingSupplier {
    // Selects the target call.
    public final int kind;
    public final plugin.MethodResult result;

    public ReportSupplier(plugin.MethodResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        // Kind 0 prepares the unlock capture intent, 1 fetches a handle, and every other value
        // completes the reply.
        switch (this.kind) {
            case 0:
                return ReportChannel.prepareUnlockCaptureIntent(this.result);
            case 1:
                Object handle = ReportChannel.fetchHandle(this.result);
                return handle;
            default:
                return ReportChannel.completeReply(this.result);
        }
    }
}
