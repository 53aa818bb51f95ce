/*
 * Carries the package, version, SDK, signer, native library and channel facts about one archive.
 */
package com.elnonix.vpn.core

data class ArchiveFacts(
    val packageName: String?,
    val versionCode: Long?,
    val minSdk: Int?,
    val signerDigests: Set<String>,
    val nativeLibraries: Map<String, Set<String>>,
    val channel: String?,
)
