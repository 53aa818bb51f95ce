/*
 * Encrypts and decrypts byte arrays with one AES-GCM key held in the Android keystore. Both seal
 * and open get the key through key(), which creates it on first use. seal prefixes a version byte
 * and the keystore-chosen nonce to the ciphertext, and open parses that layout back, returning
 * null rather than throwing on any mismatch.
 */
package com.elnonix.vpn.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals secrets with a non-exportable AndroidKeyStore AES-GCM key. Sealed data is a format
 * version byte, followed by the nonce and the ciphertext.
 */
internal object SecretStore {
    private const val KEY_ALIAS = "freenet.secret.v1"
    private const val PROVIDER = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private const val FORMAT_VERSION: Byte = 1

    /**
     * Synchronized so concurrent first calls cannot both generate a key under the same alias.
     */
    @Synchronized
    private fun key(): SecretKey {
        // load(null) must run before the keystore can be queried; reusing an existing key keeps
        // earlier sealed data readable.
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .setInvalidatedByBiometricEnrollment(false)
                .build(),
        )
        return generator.generateKey()
    }

    fun seal(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the keystore picks a fresh random nonce for each call.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val sealed = cipher.doFinal(plaintext)
        val nonce = cipher.iv
        require(nonce.size == NONCE_BYTES) { "unexpected nonce size" }
        // The layout is version, nonce, then ciphertext with its 16-byte tag; a 5-byte plaintext
        // gives 1 + 12 + 5 + 16 = 34 bytes.
        return ByteArray(1 + NONCE_BYTES + sealed.size).also { out ->
            out[0] = FORMAT_VERSION
            System.arraycopy(nonce, 0, out, 1, NONCE_BYTES)
            System.arraycopy(sealed, 0, out, 1 + NONCE_BYTES, sealed.size)
        }
    }

    fun open(sealed: ByteArray): ByteArray? {
        // At least one byte must follow the header; shorter input or another version byte is
        // rejected before the key is loaded.
        if (sealed.size <= 1 + NONCE_BYTES || sealed[0] != FORMAT_VERSION) return null
        // A wrong tag, altered bytes or a missing key throw inside this block, and runCatching
        // turns that into null.
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(TAG_BITS, sealed, 1, NONCE_BYTES),
            )
            cipher.doFinal(sealed, 1 + NONCE_BYTES, sealed.size - 1 - NONCE_BYTES)
        }.getOrNull()
    }
}
