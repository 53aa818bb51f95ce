/*
 * On creation it reads the PID placed by intentFor, resolves the launch intent, kills that PID,
 * starts the launch intent and then ends its own process. A missing launcher intent or a failed
 * start still finishes and kills this process.
 */
package com.elnonix.vpn.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process

/**
 * Restart relay: kills the process whose PID is passed in [EXTRA_PID], launches the application's main
 * activity, then finishes and kills its own process.
 */
class RestartActivity : Activity() {

  private fun launchIntent(): Intent? {
    val main = packageManager.getLaunchIntentForPackage(packageName)
      ?: packageManager.getLeanbackLaunchIntentForPackage(packageName)
    // CLEAR_TASK together with NEW_TASK empties any existing task before the main activity starts.
    return main?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val oldPid = intent.getIntExtra(EXTRA_PID, -1)
    val main = launchIntent()
    // The -1 default and the own-PID check keep this process alive until the relaunch is issued.
    if (oldPid > 0 && oldPid != Process.myPid()) Process.killProcess(oldPid)
    if (main != null) {
      try {
        startActivity(main)
      } catch (e: Throwable) {
      }
    }
    finish()
    Process.killProcess(Process.myPid())
  }

  companion object {
    const val EXTRA_PID = "freenet_restart_pid"

    fun intentFor(context: Context, pid: Int) = Intent(context, RestartActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
      .putExtra(EXTRA_PID, pid)
  }
}
