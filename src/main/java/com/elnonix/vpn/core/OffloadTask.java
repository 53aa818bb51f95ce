/*
 * Runnable that performs one deferred step of a Flutter method call for one of several channel
 * classes, handing over the captured method result. The two Object fields are cast at run time
 * according to kind, so the constructor and kind used must match what run expects for that kind.
 */
package com.elnonix.vpn.core;

import android.app.Activity;

public final class OffloadTask implements Runnable {
    // Selects the target call.
    public final int kind;
    public final io.flutter.plugin.common.MethodChannel.Result result;

    /**
     * The meaning depends on kind: a Throwable for 0, a Function0 for 1, 3 and 6, a plain value
     * for 2 and 5, a ReportChannel for 4, and the Activity for 7 and above.
     */
    public final Object callback;

    /**
     * The meaning depends on kind: a Boolean for 0 and for 7 and above, the owning channel for 1,
     * 2, 3, 5 and 6, and a DirectHttp.Outcome for 4.
     */
    public final Object channel;

    public OffloadTask(Object callback, Object channel, io.flutter.plugin.common.MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.channel = channel;
        this.result = result;
    }

    /**
     * Fills the same fields as the constructor above, but takes the result before the channel;
     * only the argument order differs, and kind still decides the casts.
     */
    public OffloadTask(Object callback, io.flutter.plugin.common.MethodChannel.Result result, Object channel, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
        this.channel = channel;
    }

    /**
     * Fixes kind 7, which run sends to the default branch, where WindowGuardChannel gets the
     * secure flag, the activity and this result.
     */
    public OffloadTask(Boolean secure, Activity activity, io.flutter.plugin.common.MethodChannel.Result result) {
        this.kind = 7;
        this.channel = secure;
        this.callback = activity;
        this.result = result;
    }

    /**
     * Fixes kind 5, which delivers the captured value through UpdateInstallChannel using this
     * result.
     */
    public OffloadTask(io.flutter.plugin.common.MethodChannel.Result result, Object value, UpdateInstallChannel updateInstallChannel) {
        this.kind = 5;
        this.result = result;
        this.callback = value;
        this.channel = updateInstallChannel;
    }

    @Override
    public final void run() {
        // A kind that does not match the stored objects surfaces as ClassCastException only when
        // run executes, not at construction.
        switch (this.kind) {
            case 0:
                FreeNetVpnChannel.replyWithResult((Throwable) this.callback, this.result, (Boolean) this.channel);
                return;
            case 1:
                FreeNetVpnChannel.dispatchInvoke((kotlin.jvm.functions.Function0) this.callback, (FreeNetVpnChannel) this.channel, this.result);
                return;
            case 2:
                FreeNetVpnChannel.dispatchResult(this.callback, this.result, (FreeNetVpnChannel) this.channel);
                return;
            case 3:
                NoticeChannel.runOffloaded((kotlin.jvm.functions.Function0) this.callback, (NoticeChannel) this.channel, this.result);
                return;
            case 4:
                ReportChannel.replyDirectOutcome((ReportChannel) this.callback, this.result, (DirectHttp.Outcome) this.channel);
                return;
            case 5:
                UpdateInstallChannel.deliverResult(this.result, this.callback, (UpdateInstallChannel) this.channel);
                return;
            case 6:
                UpdateInstallChannel.runOffMainTask((kotlin.jvm.functions.Function0) this.callback, (UpdateInstallChannel) this.channel, this.result);
                return;
            default:
                WindowGuardChannel.applySecureOnUiThread((Boolean) this.channel, (Activity) this.callback, this.result);
                return;
        }
    }
}
