/*
 * Holds the library names by lib subdirectory and the channel that ArchiveZip reads.
 */
package com.elnonix.vpn.core

data class ArchiveZipFacts(
    val nativeLibraries: Map<String, Set<String>>,
    val channel: String?,
)
