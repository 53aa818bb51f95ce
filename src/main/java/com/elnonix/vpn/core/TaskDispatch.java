package com.elnonix.vpn.core;

import javax.net.ssl.HttpsURLConnection;

/**
 * Routes to one static call by kind. Target must have the type that kind casts to, or run throws
 * ClassCastException.
 */
public final class TaskDispatch implements Runnable {
    // Selects the target call.
    public final int kind;
    public final Object target;

    public TaskDispatch(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DirectHttp.abortTimedOut((DirectHttp.Call) this.target);
                return;
            case 1:
                FreeNetVpnService.stopIfUnbound((FreeNetVpnService) this.target);
                return;
            case 2:
                HttpsStatusTransport.disconnectConnection((HttpsURLConnection) this.target);
                return;
            case 3:
                NativeTunnelRuntime.cleanupAttached((NativeTunnelSession) this.target);
                return;
            case 4:
                ReportChannel.replyNothing((plugin.MethodResult) this.target);
                return;
            case 5:
                ReportChannel.runTask((functions.ThrowingSupplier) this.target);
                return;
            // Kind 6 and every larger or negative value sweep stale shots.
            default:
                ReportChannel.sweepStaleShots2((ReportChannel) this.target);
                return;
        }
    }
}
