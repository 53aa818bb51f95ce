/*
 * Carries facts about the installed package, its signers and the device.
 */
package com.elnonix.vpn.core

internal data class InstalledFacts(
  val packageName: String,
  val versionCode: Long,
  val sdkInt: Int,
  val signerDigests: Set<String>,
  val supportedAbis: List<String>,
  val channel: String?,
)
