package com.fenvolor.vpn

import android.app.Application
import android.os.Build
import com.elnonix.vpn.core.CrashLedger
import com.elnonix.vpn.core.ExitReasonLog
import java.io.File

/**
 * Installs the crash ledger and collects process exit reasons, in the main
 * process only.
 */
class FreeNetApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // onCreate runs in every process of the app, so the ledger and exit log are set up only in
        // the main one.
        if (isMainProcess()) {
            // Each step has its own try, so a failed ledger install does not skip collecting exit
            // reasons.
            try { CrashLedger(filesDir).install() } catch (e: Throwable) {
                // Ignored: startup continues without it.
            }
            try {
                ExitReasonLog(filesDir, { ExitReasonLog.systemSource(this) }).collect()
            } catch (e: Throwable) {
                // Ignored: startup continues without it.
            }
        }
    }

    private fun isMainProcess(): Boolean {
        val processName = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+: the platform hands the process name directly.
                getProcessName()
            } else {
                // Older APIs: read this process's kernel cmdline, NUL padding trimmed.
                File("/proc/self/cmdline").readText().trim('\u0000')
            }
        } catch (e: Throwable) {
            // Treated as the main process when the name cannot be read.
            return true
        }
        // The main process is named exactly after the package. Other processes of the same app
        // carry a suffix, so they compare unequal.
        return processName == packageName
    }

    companion object {
        const val SENTINEL_PID: Int = 0
    }
}
