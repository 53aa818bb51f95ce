/*
 * Static pass-through wrappers: one marks an installer session as not requiring user action, and
 * the other applies a surface transaction with the next draw; both need a platform level that
 * provides these methods.
 */
package com.elnonix.vpn.core;

import android.content.pm.PackageInstaller;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class SessionCompat {
    public static void skipUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }
}
