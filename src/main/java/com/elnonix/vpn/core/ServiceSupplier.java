package com.elnonix.vpn.core;

import android.app.job.JobParameters;
import android.content.Context;

import java.util.List;

public final class ServiceSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ServiceSupplier(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        // Kind 0 reads first as Context, second as the job service and third as job parameters;
        // any other kind reads report channel, list and method result.
        switch (this.kind) {
            case 0:
                return NoticeCheckJobService.startCheck((Context) this.first, (NoticeCheckJobService) this.second, (JobParameters) this.third);
            default:
                ReportChannel.discardAndReply((ReportChannel) this.first, (List) this.second, (io.flutter.plugin.common.MethodChannel.Result) this.third);
                return kotlin.Unit.INSTANCE;
        }
    }
}
