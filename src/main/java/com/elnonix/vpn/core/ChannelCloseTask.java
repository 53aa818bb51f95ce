/*
 * Stateless Runnable that calls FreeNetVpnChannel.killProcess when run.
 */
package com.elnonix.vpn.core;

public final class ChannelCloseTask implements Runnable {
    @Override
    public final void run() {
        FreeNetVpnChannel.killProcess();
    }
}
