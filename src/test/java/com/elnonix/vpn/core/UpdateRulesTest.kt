/*
 * Checks the self-update rules under Robolectric. These cover the ordered checks that reject a
 * downloaded archive against the installed app's facts, and the zip reader that collects native
 * libraries per ABI along with a channel marker. They also cover the install session's failure
 * texts, its choice of mode by SDK, its rule for waiting and its purge of downloads.
 */
package com.elnonix.vpn.core

import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules the self-update rests on. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * Installed: package p, version 5, 30 compared against the archive's minSdk, signer A, ABIs in
     * the order arm64-v8a then armeabi-v7a, and channel direct.
     */
    private val installed = InstalledFacts("p", 5, 30, setOf("A"), listOf("arm64-v8a", "armeabi-v7a"), "direct")
    /**
     * The good archive: version 6, minSdk 30, signers that include A, every required library for
     * armeabi-v7a only, and channel direct.
     */
    private val good = ArchiveFacts("p", 6, 30, setOf("B", "A"), mapOf("armeabi-v7a" to REQUIRED_NATIVE_LIBRARIES.toSet()), "direct")
    private fun code(facts: ArchiveFacts?, host: InstalledFacts = installed) = archiveRejection(facts, host)?.code

    @Test
    fun archiveRejectionTakesTheFirstReasonInOrder() {
        // Most cases break two facts at once, and the expected code is the first in check order,
        // so these lines pin that order. For example, package_unknown wins over a missing version.
        assertNull(code(good))
        assertEquals("unreadable", code(null))
        assertEquals("package_unknown", code(good.copy(packageName = null, versionCode = null)))
        assertEquals("package_foreign", code(good.copy(packageName = "q", versionCode = null)))
        assertEquals("version_unknown", code(good.copy(versionCode = null, minSdk = null)))
        assertEquals("version_not_newer", code(good.copy(versionCode = 5)))
        assertEquals("min_sdk_unknown", code(good.copy(minSdk = null, signerDigests = emptySet())))
        assertEquals("min_sdk_too_new", code(good.copy(minSdk = 31)))
        // When both signer sets are empty, the archive's empty set is reported first.
        assertEquals("signature_unknown", code(good.copy(signerDigests = emptySet()), installed.copy(signerDigests = emptySet())))
        assertEquals("installed_signature_unknown", code(good, installed.copy(signerDigests = emptySet())))
        // Signers {C} lack A, which is reported as a mismatch before the missing channel is.
        assertEquals("signature_mismatch", code(good.copy(signerDigests = setOf("C"), channel = null)))
        assertEquals("installed_channel_unknown", code(good.copy(channel = null), installed.copy(channel = null)))
        assertEquals("channel_unknown", code(good.copy(channel = null)))
        assertEquals("channel_mismatch", code(good.copy(channel = "beta", nativeLibraries = emptyMap())))
        // Libraries only for an ABI that the installed facts do not list give abi_missing.
        assertEquals("abi_missing", code(good.copy(nativeLibraries = mapOf("x86" to REQUIRED_NATIVE_LIBRARIES.toSet()))))
        // arm64-v8a comes first for the device. Once the archive carries that ABI it is judged
        // there, and its lone libapp.so leaves the required libraries missing even though
        // armeabi-v7a is complete.
        val preferred = good.copy(nativeLibraries = good.nativeLibraries + ("arm64-v8a" to setOf("libapp.so")))
        assertEquals(
            "в пакете для архитектуры arm64-v8a нет libflutter.so, librust_lib_freenet_flutter.so, libgojni.so, " +
                "libhev-socks5-tunnel.so — приложение не запустится",
            archiveRejection(preferred, installed)!!.reason,
        )
    }

    private fun zip(vararg entries: Pair<String, String>) = File.createTempFile("zip", ".zip").apply {
        ZipOutputStream(outputStream()).use { out ->
            for ((name, text) in entries) out.putNextEntry(ZipEntry(name)).also { out.write(text.toByteArray()) }
        }
    }

    @Test
    fun archiveZipReadsLibraryLayoutAndChannelMarker() {
        val facts = ArchiveZip.read(
            zip("lib/x86/a.so" to "", "lib/x86/sub/b.so" to "", "lib/c.so" to "", "lib/arm/" to "", "assets/freenet_channel.txt" to " beta-2\n"),
        )!!
        assertEquals(mapOf("x86" to setOf("a.so")), facts.nativeLibraries)
        // The marker is trimmed of surrounding whitespace.
        assertEquals("beta-2", facts.channel)
        // 64 characters is the longest marker accepted. A 65-character or empty marker gives no
        // channel, but the archive is still read.
        assertEquals("a".repeat(64), ArchiveZip.read(zip(CHANNEL_MARKER_ENTRY to "a".repeat(64)))!!.channel)
        assertNull(ArchiveZip.read(zip(CHANNEL_MARKER_ENTRY to "a".repeat(65)))!!.channel)
        assertNull(ArchiveZip.read(zip(CHANNEL_MARKER_ENTRY to ""))!!.channel)
        // An upper-case letter, or whitespace alone, also yields no channel.
        assertNull(ArchiveZip.channelOf("Beta".toByteArray()))
        assertNull(ArchiveZip.channelOf(" \n".toByteArray()))
        // A file that is not a zip gives null instead of facts.
        assertNull(ArchiveZip.read(File.createTempFile("bad", ".zip").apply { writeText("not a zip") }))
    }

    @Test
    fun sessionPolicyTextsAndPurge() {
        assertEquals("не хватает места на устройстве (x)", UpdateInstallSession.failureText(PackageInstaller.STATUS_FAILURE_STORAGE, "x"))
        assertEquals("установка отменена", UpdateInstallSession.failureText(PackageInstaller.STATUS_FAILURE_ABORTED, " "))
        assertEquals("система не установила обновление", UpdateInstallSession.failureText(PackageInstaller.STATUS_FAILURE, null))
        // SDK 30 gets intent mode and 31 gets session mode.
        assertEquals("intent", UpdateInstallSession.modeForSdk(30))
        assertEquals("session", UpdateInstallSession.modeForSdk(31))
        // Waiting is needed only when the app is in the background with a live tunnel.
        assertTrue(UpdateInstallSession.mustWaitForPerson(foreground = false, tunnelLive = true))
        assertFalse(UpdateInstallSession.mustWaitForPerson(foreground = true, tunnelLive = true))
        assertFalse(UpdateInstallSession.mustWaitForPerson(foreground = false, tunnelLive = false))
        val cache = Files.createTempDirectory("cache").toFile()
        File(cache, "freenet_update_a/x").apply { parentFile.mkdirs(); writeText("x") }
        File(cache, "freenet_update_b").mkdir()
        File(cache, "freenet_update_c").writeText("kept")
        File(cache, "other").mkdir()
        // Only directories whose names carry the update prefix are removed, along with their
        // contents. A plain file with that prefix and other names stay, and a missing cache
        // directory removes nothing.
        assertEquals(2, UpdateInstallSession.purgeDownloads(cache))
        assertEquals(setOf("freenet_update_c", "other"), cache.list()!!.toSet())
        assertEquals(0, UpdateInstallSession.purgeDownloads(File(cache, "missing")))
    }
}
