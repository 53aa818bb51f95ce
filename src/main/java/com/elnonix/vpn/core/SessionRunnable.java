/*
 * Runnable that pairs a VPN service with a native tunnel session. The constructor's argument order
 * sets kind, and run dispatches on that kind.
 */
package com.elnonix.vpn.core;

public final class SessionRunnable implements Runnable {
    // Selects the target call.
    public final int kind;
    public final NativeTunnelSession session;
    public final FreeNetVpnService service;

    /**
     * Putting the service first gives kind 0, which releases the session from the service;
     * swapping the arguments changes which action runs.
     */
    public SessionRunnable(FreeNetVpnService freeNetVpnService, NativeTunnelSession nativeTunnelSession) {
        this.kind = 0;
        this.service = freeNetVpnService;
        this.session = nativeTunnelSession;
    }

    /**
     * Putting the session first gives kind 1, which starts the session attached to the service
     * through NativeTunnelRuntime.
     */
    public SessionRunnable(NativeTunnelSession nativeTunnelSession, FreeNetVpnService freeNetVpnService) {
        this.kind = 1;
        this.session = nativeTunnelSession;
        this.service = freeNetVpnService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FreeNetVpnService.releaseSession(this.service, this.session);
                return;
            default:
                NativeTunnelRuntime.startAttached(this.service, this.session);
                return;
        }
    }
}
