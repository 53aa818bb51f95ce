/*
 * Registers or removes a single persisted, periodic job with the platform JobScheduler. The job
 * starts the check service about every twelve hours while any network is available. Both calls go
 * through the application context and do nothing if no scheduler service is returned.
 */
package com.elnonix.vpn.core

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/** Периодическая фоновая проверка статуса аккаунта через [NoticeCheckJobService]. */
object NoticeCheckJob {
    const val JOB_ID = 7100
    /** 12 h; the system may run it anywhere within its flex window. */
    const val PERIOD_MS = 12L * 60 * 60 * 1000

    /** Replaces any pending check with the same id, so the period restarts from now. */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val job = JobInfo.Builder(JOB_ID, ComponentName(app, NoticeCheckJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            // Survives reboot; the manifest holds RECEIVE_BOOT_COMPLETED, which this requires.
            .setPersisted(true)
            .build()
        scheduler(app)?.schedule(job)
    }

    fun cancel(context: Context) {
        scheduler(context.applicationContext)?.cancel(JOB_ID)
    }

    /**
     * A null result here turns both schedule and cancel into no-ops.
     */
    private fun scheduler(context: Context): JobScheduler? =
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
}
