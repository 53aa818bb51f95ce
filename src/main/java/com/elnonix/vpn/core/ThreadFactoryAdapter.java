/*
 * ThreadFactory whose kind picks which component's thread builder wraps the runnable, so one class
 * can back the executors of the HTTP, tunnel, notice, report, update and VPN code.
 */
package com.elnonix.vpn.core;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryAdapter implements ThreadFactory {
    // Selects the target call.
    public final int kind;

    public ThreadFactoryAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Kinds 0 to 8 map to fixed builders, and any other value falls through to the VPN
        // teardown builder, so an out-of-range kind does not fail but yields that kind of thread.
        switch (this.kind) {
            case 0:
                return DirectHttp.newPoolThread(runnable);
            case 1:
                return DirectHttp.newWatchdogThread(runnable);
            case 2:
                return HttpsStatusTransport.newWatchdogThread(runnable);
            case 3:
                return NativeTunnelRuntime.newWorkerThread(runnable);
            case 4:
                return NativeTunnelRuntime.newCleanerThread(runnable);
            case 5:
                return NoticeChannel.newWorkerThread(runnable);
            case 6:
                return ReportChannel.newIoThread(runnable);
            case 7:
                return UpdateInstallChannel.newWorkerThread(runnable);
            case 8:
                return VpnRuntime.newSessionThread(runnable);
            default:
                return VpnRuntime.newTeardownThread(runnable);
        }
    }
}
