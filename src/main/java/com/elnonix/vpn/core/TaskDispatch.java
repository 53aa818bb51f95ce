/*
 * Runnable that applies one kind-selected action to a single stored target, such as aborting a
 * timed-out call, stopping an unbound service, disconnecting an HTTPS connection or replying null
 * to a method result.
 */
package com.elnonix.vpn.core;

import javax.net.ssl.HttpsURLConnection;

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
        // The target must have the type the kind casts it to. Kind 5 invokes a Function0 and drops
        // its return value, and kinds 6 and above sweep stale shots on a ReportChannel.
        switch (this.kind) {
            case 0:
                DirectHttp.abortTimedOut((DirectHttp.Call) this.target);
                return;
            case 1:
                FreeNetVpnService.stopIfUnbound((FreeNetVpnService) this.target);
                return;
            case 2:
                ((HttpsURLConnection) this.target).disconnect();
                return;
            case 3:
                NativeTunnelRuntime.cleanupAttached((NativeTunnelSession) this.target);
                return;
            case 4:
                ((io.flutter.plugin.common.MethodChannel.Result) this.target).success(null);
                return;
            case 5:
                ((kotlin.jvm.functions.Function0) this.target).invoke();
                return;
            default:
                ((ReportChannel) this.target).sweepStaleShots();
                return;
        }
    }
}
