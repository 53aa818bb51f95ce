// Stand-in for the platform's file system figures: Robolectric's StatFs reports 0 for a path nobody
// registered; here a path reports this machine's real total, free and usable space for it.
package com.fenvolor.vpn.host

import android.os.StatFs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@Implements(StatFs::class)
class HostStatFs : ShadowStatFs() {
    @Implementation
    override fun restat(path: String) {
        val disk = File(path)
        registerStats(path, blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
        super.restat(path)
    }

    private fun blocks(bytes: Long) = (bytes / BLOCK_SIZE).toInt()
}
