package com.elnonix.vpn.core

import android.content.Context
import android.content.Intent

/**
 * Persisted status of the last self-update install, plus the confirm-dialog
 * Intent held for a later foreground visit.
 */
object UpdateInstallState {

    const val STATUS_PENDING = "pending_user_action"
    const val STATUS_FAILED = "failed"

    private const val PREFS = "freenet_update_install"
    private const val KEY_STATUS = "status"
    private const val KEY_MESSAGE = "message"
    /**
     * Holds System.currentTimeMillis() from the last record() call.
     */
    private const val KEY_AT = "at"

    /** Whether the app is in the foreground; the install receiver starts the
     *  confirm dialog directly only while this is true.
     */
    @Volatile
    var foreground: Boolean = false

    /** Held confirm-dialog Intent that the receiver did not launch.
     *  Single slot; the newest write overwrites older ones.
     */
    @Volatile
    private var heldConfirm: Intent? = null

    /** Read the last-recorded status, or null when nothing has been written. */
    fun read(context: Context): Map<String, Any?>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val status = prefs.getString(KEY_STATUS, null) ?: return null
        return mapOf(
            "status" to status,
            "message" to prefs.getString(KEY_MESSAGE, ""),
            "at" to prefs.getLong(KEY_AT, 0L),
            "confirmHeld" to hasHeldConfirm(),
        )
    }

    fun record(context: Context, status: String, message: String?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but reads in this process see the new values at
        // once.
        prefs.edit()
            .putString(KEY_STATUS, status)
            .putString(KEY_MESSAGE, message.orEmpty())
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // After clear(), read() returns null. The held confirm Intent is not touched.
        prefs.edit().clear().apply()
    }

    // -- held pending-confirm ----------------------------------------------

    fun holdConfirm(intent: Intent) { heldConfirm = intent }

    fun takeConfirm(): Intent? {
        val snapshot = heldConfirm
        // Clears the slot, so later calls return null until holdConfirm runs again.
        heldConfirm = null
        return snapshot
    }

    fun hasHeldConfirm(): Boolean = heldConfirm != null
}
