/*
 * Builds test APKs by running the command-line tools keytool, aapt and jarsigner in temporary
 * directories. Each run must exit with status zero; otherwise its combined output goes into the
 * failure message. One temporary keystore with two EC keys is made lazily and shared by every
 * build and by cert. aapt also needs the framework resources at a fixed system path.
 */
package com.fenvolor.vpn

import com.elnonix.vpn.core.REQUIRED_NATIVE_LIBRARIES
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate

/**
 * Small signed APKs for the update tests and the start: aapt packages a manifest, the channel marker
 * and lib/<abi>/ files, jarsigner signs them with the key "app" (the installed app's) or "other".
 * Spec keys and defaults: package com.fenvolor.vpn, version 2, minSdk 26, channel "direct" (null: no
 * marker), libs {"armeabi-v7a": every required library}, key "app" ("none": unsigned).
 */
object Apk {
    /**
     * Lazy, so the keys are generated once per test JVM, on first use.
     */
    private val dir: File by lazy {
        Files.createTempDirectory("apk").toFile().also { d ->
            for (alias in listOf("app", "other")) {
                run(d, "keytool", "-genkeypair", "-keystore", "k.p12", "-storepass", "secret", "-alias", alias,
                    "-keyalg", "EC", "-dname", "CN=$alias", "-validity", "999")
            }
        }
    }

    fun cert(alias: String = "app"): Certificate = KeyStore.getInstance("PKCS12").apply {
        File(dir, "k.p12").inputStream().use { load(it, "secret".toCharArray()) }
    }.getCertificate(alias)

    fun build(out: File, spec: Map<String, Any?> = emptyMap()): File {
        val work = Files.createTempDirectory(dir.toPath(), "b").toFile()
        File(work, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${spec["package"] ?: "com.fenvolor.vpn"}"
            android:versionCode="${spec["version"] ?: 2}"><uses-sdk android:minSdkVersion="${spec["minSdk"] ?: 26}"/><application/></manifest>""",
        )
        File(work, "assets").mkdir()
        // A spec without a channel key writes direct. A channel key present with null writes no
        // marker.
        if (!spec.containsKey("channel") || spec["channel"] != null) {
            File(work, "assets/freenet_channel.txt").writeText("${spec["channel"] ?: "direct"}\n")
        }
        run(work, "aapt", "package", "-M", "AndroidManifest.xml", "-A", "assets", "-F", "a.apk",
            "-I", "/usr/share/android-framework-res/framework-res.apk")
        // The spec value is cast, so it must be a Map from ABI to List. Each library file's
        // content is its own entry path.
        val libs = (spec["libs"] ?: mapOf("armeabi-v7a" to REQUIRED_NATIVE_LIBRARIES)) as Map<*, *>
        val names = libs.flatMap { (abi, files) -> (files as List<*>).map { "lib/$abi/$it" } }
        names.forEach { File(work, it).apply { parentFile.mkdirs() }.writeText(it) }
        // The aapt add step is skipped when there are no libraries.
        if (names.isNotEmpty()) run(work, "aapt", "add", "a.apk", *names.toTypedArray())
        val key = spec["key"] ?: "app"
        // The keystore path goes one level up because each work directory is created inside dir.
        if (key != "none") run(work, "jarsigner", "-keystore", "../k.p12", "-storepass", "secret", "a.apk", "$key")
        out.parentFile.mkdirs()
        // Overwrites out if it already exists.
        return File(work, "a.apk").copyTo(out, true)
    }

    private fun run(dir: File, vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a tool that writes a lot cannot block
        // on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
    }
}
