// Stand-in for the platform delivering broadcasts to the receivers the manifest declares:
// Robolectric registers none when the app's resources come from a binary package. Each receiver is
// registered with its manifest actions; an explicit intent reaches it by its class name.
package com.fenvolor.vpn.host

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf

object HostReceivers {
    fun register(app: Application) {
        val pm = app.packageManager
        for (info in pm.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty()) {
            val filter = IntentFilter()
            for (f in shadowOf(pm).getIntentFiltersForReceiver(ComponentName(app, info.name))) {
                f.actionsIterator()?.forEach(filter::addAction)
            }
            val receiver = Class.forName(info.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        }
    }
}
