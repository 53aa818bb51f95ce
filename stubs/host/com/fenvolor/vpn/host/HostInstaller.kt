// Stand-in for the system installer's status callbacks: Robolectric's PackageInstaller session
// sends its status IntentSender at once and with no extras; here the commit is held and the
// installer's answer is sent later, filled in as the platform fills it (status, message, session,
// package and, for a pending user action, the confirm screen's Intent).
package com.fenvolor.vpn.host

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class HostInstaller : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        if (ReflectionHelpers.getField<Boolean>(this, "outputStreamOpen")) throw SecurityException("Files still open")
        committed = statusReceiver to ReflectionHelpers.getField<Int>(this, "sessionId")
    }

    companion object {
        @Volatile private var committed: Pair<IntentSender, Int>? = null

        /** The installer answers [status] for the last committed session; false when none was committed. */
        fun report(context: Context, status: Int, message: String?): Boolean {
            val (sender, id) = committed ?: return false
            val fill = Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, context.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                fill.putExtra(
                    Intent.EXTRA_INTENT,
                    Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, id),
                )
            }
            // report can be called again for a session that already got a final status, and a
            // later commit replaces the earlier one; the platform's installer sends one final
            // status per session.
            sender.sendIntent(context, 0, fill, null, null)
            return true
        }
    }
}
