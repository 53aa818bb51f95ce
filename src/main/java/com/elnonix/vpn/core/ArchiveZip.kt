/*
 * Reads an archive as a zip file. It gathers native library file names, grouped by their directory
 * under lib, and an optional channel marker. Any failure to open or parse the zip gives null
 * instead of an exception.
 */
package com.elnonix.vpn.core

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ArchiveZip {
    /**
     * Empty or oversize input yields null. The trimmed text must contain only lowercase ASCII
     * letters, digits and hyphens, so " beta-2\n" gives "beta-2" and "Beta" gives null.
     */
    fun channelOf(bytes: ByteArray): String? {
        val value = bytes.takeIf { it.isNotEmpty() && it.size <= CHANNEL_MARKER_MAX_BYTES }
            ?.toString(Charsets.UTF_8)?.trim().orEmpty()
        return value.takeIf {
            it.isNotEmpty() && it.all { ch -> ch in 'a'..'z' || ch in '0'..'9' || ch == '-' }
        }
    }
    fun read(file: File): ArchiveZipFacts? = try {
        ZipFile(file).use { zip ->
            val libraries = hashMapOf<String, HashSet<String>>()
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val segments = entry.name.split("/")
                // Only paths of exactly the form lib/dir/file count, so lib/x/libfoo.so is kept
                // and lib/x/sub/libbar.so is skipped.
                if (segments.size == 3 && segments[0] == "lib" &&
                    segments[2].isNotEmpty() && !entry.isDirectory
                )
                    libraries.getOrPut(segments[1]) { hashSetOf() }.add(segments[2])
            }
            val channel = zip.getEntry(CHANNEL_MARKER_ENTRY)?.let { entry ->
                if (entry.isDirectory || entry.size !in 1L..CHANNEL_MARKER_MAX_BYTES) null
                else zip.getInputStream(entry).use { it.readBytes().let(::channelOf) }
            }
            ArchiveZipFacts(libraries, channel)
        }
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }
}
