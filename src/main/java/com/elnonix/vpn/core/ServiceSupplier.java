package com.elnonix.vpn.core;

import android.app.job.JobParameters;
import android.content.Context;

import java.util.List;

public final class ServiceSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final Object first;
    public final Object result;
    public final Object second;

    public ServiceSupplier(Object first, Object result, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.result = result;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reads first as Context, result as the job service and second as job parameters;
        // any other kind reads report channel, list and method result.
        switch (this.kind) {
            case 0:
                return NoticeCheckJobService.startCheck((Context) this.first, (NoticeCheckJobService) this.result, (JobParameters) this.second);
            default:
                ReportChannel.discardAndReply((ReportChannel) this.first, (List) this.result, (io.flutter.plugin.common.MethodChannel.Result) this.second);
                return kotlin.Unit.INSTANCE;
        }
    }
}
