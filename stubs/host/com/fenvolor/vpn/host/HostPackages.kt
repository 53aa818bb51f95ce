// Stand-in for the platform's package manager where Robolectric's can't answer: the signers of an
// archive (read from its JAR signature, every entry verified; an unsigned or tampered archive gives
// null, as the platform does when signers are asked for) and of the installed app (the certificate
// the host installed it with). Package, version and minimum SDK stay Robolectric's own answer.
package com.fenvolor.vpn.host

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import java.security.cert.Certificate
import java.util.jar.JarFile

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackages : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and SIGNERS.inv()) ?: return null
        if (flags and SIGNERS == 0) return info
        // Both signatures and signingInfo are filled, whichever of the two flags was asked, and
        // only the v1 JAR signature is read. The platform fills each field only for its own flag
        // and also verifies APK Signature Scheme v2 and later.
        return info.apply { signWith(signersOf(archiveFilePath) ?: return null) }
    }

    companion object {
        private const val SIGNERS = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES

        /** The installed app is signed with [certificate]. */
        fun signInstalled(context: Context, certificate: Certificate) =
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
                .signWith(listOf(certificate))

        private fun PackageInfo.signWith(certificates: List<Certificate>) {
            val signers = certificates.map { Signature(it.encoded) }.toTypedArray()
            signatures = signers
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }
        }

        /** The one signer set shared by every entry, or null. */
        private fun signersOf(path: String): List<Certificate>? = try {
            JarFile(path, true).use { jar ->
                var signers: List<Certificate>? = null
                for (entry in jar.entries()) {
                    if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
                    jar.getInputStream(entry).use { it.readBytes() }
                    val these = entry.certificates?.toList()
                    if (these == null || (signers != null && signers != these)) return null
                    signers = these
                }
                signers
            }
        } catch (_: Exception) {
            null
        }
    }
}
