/*
 * Runs the device status check as a platform job. onStartJob starts a separate thread and reports
 * the job as still running, so the system keeps it alive. startCheck runs the check, ends the job
 * with jobFinished and returns the CheckResult.
 */
package com.elnonix.vpn.core

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import app.worker.TunnelThread

/**
 * Runs one background status check per job start, off the main thread.
 *
 * RETIRED needs nothing here: the check itself cancels the job through the ledger when the
 * session is gone or refused.
 */
class NoticeCheckJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        TunnelThread(ServiceSupplier(applicationContext, this, params, 0)).start()
        // The work continues on the thread, which calls jobFinished.
        return true
    }

    /** Stopped mid-check (constraints lost): ask for a retry. */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        @JvmStatic
        fun startCheck(context: Context, service: NoticeCheckJobService, params: JobParameters): Any? {
            // A throw (storage, keystore) is retried later rather than killing the process.
            val result = try {
                runNoticeCheckOnDevice(context)
            } catch (e: Exception) {
                CheckResult.RETRY
            }
            // Only RETRY asks the scheduler to reschedule this run. ACTIVE, INVALID and RETIRED
            // end it normally.
            service.jobFinished(params, result == CheckResult.RETRY)
            return result
        }
    }
}
