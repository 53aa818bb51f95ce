/*
 * Lazily builds one NoticeLedger per process with double-checked locking on a volatile field,
 * storing files in the app's filesDir, sealing sessions through SecretStore and running effects
 * through AndroidNoticeEffects.
 */
package com.elnonix.vpn.core

import android.content.Context

/** Единый на процесс экземпляр [NoticeLedger]. */
internal object NoticeLedgers {
    @Volatile private var instance: NoticeLedger? = null

    fun of(context: Context): NoticeLedger = instance ?: synchronized(this) {
        // The second null check under the lock keeps two threads that both saw null from each
        // building a ledger.
        instance ?: NoticeLedger(
            directory = context.applicationContext.filesDir,
            sealer = object : NoticeSealer {
                override fun seal(plain: ByteArray): ByteArray = SecretStore.seal(plain)
                override fun open(sealed: ByteArray): ByteArray? = SecretStore.open(sealed)
            },
            effects = AndroidNoticeEffects(context.applicationContext),
        ).also { instance = it }
    }
}
