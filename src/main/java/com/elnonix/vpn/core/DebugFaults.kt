package com.elnonix.vpn.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import java.io.File

/**
 * Test-only fault injection.
 *
 * Every entry point returns its inert default unless `FLAG_DEBUGGABLE` is set, so a stray
 * trigger file on a release build is ignored.
 *
 * The trigger is a file in the app's private, non-backed-up directory
 * (`context.noBackupFilesDir`). The one-shot hook is self-clearing.
 */
internal object DebugFaults {

  /**
   * True once if the flag file `debug-engine-stop-fail-once` exists; the file is deleted
   * on that read.
   */
  fun failEngineStopOnce(context: Context?): Boolean {
    context ?: return false
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return false
    return try {
      val flag = File(context.noBackupFilesDir, "debug-engine-stop-fail-once")
      // Returns true only when this call both saw and deleted the file. If the delete fails, the
      // hook does not fire.
      flag.exists() && flag.delete()
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Extra hosts to route direct, read from `debug-direct-hosts`. Comma-separated, trimmed,
   * lowercased, empty entries ignored. Empty set off-debug or on any read failure.
   */
  fun extraDirectHosts(context: Context?): Set<String> {
    context ?: return emptySet()
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return emptySet()
    return try {
      // A missing or unreadable file throws, which yields the empty set.
      File(context.noBackupFilesDir, "debug-direct-hosts").readText()
        .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    } catch (_: Throwable) {
      emptySet()
    }
  }

  /** Sleep before the engine stops, milliseconds read from a trigger file. */
  fun sleepEngineStop(context: Context?) {
    val delayMs = delayMs(context, "debug-engine-stop-delay-ms")
    // This blocks the calling thread, and an interrupt reaches the caller as InterruptedException.
    if (delayMs > 0L) Thread.sleep(delayMs)
  }

  /**
   * Paths to inject into an import pick, one per line in the file `debug-pick-paths`.
   * Returns null off-debug, on any failure, or when no path survives. Each path is
   * canonicalized and rejected unless it lies inside filesDir.parentFile, so a stray
   * trigger cannot reach arbitrary files.
   */
  fun injectedPickUris(context: Context?): List<Uri>? {
    context ?: return null
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null
    return try {
      // Canonicalize the containment root once so symlinked app storage does not
      // false-reject.
      val root = context.filesDir.parentFile?.canonicalFile ?: return null
      // The separator suffix rejects the root itself and any sibling that merely shares its
      // prefix, such as "/data/xy" against root "/data/x".
      val uris = File(context.noBackupFilesDir, "debug-pick-paths").readLines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { File(it).canonicalFile }
        .filter { it.path.startsWith(root.path + File.separator) }
        .map { Uri.fromFile(it) }
      // An empty result becomes null, so callers get either null or at least one Uri.
      uris.takeIf { it.isNotEmpty() }
    } catch (_: Throwable) {
      null
    }
  }

  /** Sleep at the start, milliseconds read from a trigger file. */
  @Throws(InterruptedException::class)
  fun sleepStart(context: Context?) {
    val delayMs = delayMs(context, "debug-start-delay-ms")
    if (delayMs > 0L) Thread.sleep(delayMs)
  }

  /** Delay read from the trigger file [name], clamped to 0..120000 ms; 0 off-debug or on failure. */
  private fun delayMs(context: Context?, name: String): Long {
    context ?: return 0L
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return 0L
    return try {
      // Non-numeric text throws and gives 0. "500000" clamps to 120000 and "-5" clamps to 0.
      File(context.noBackupFilesDir, name).readText().trim().toLong().coerceIn(0L, 120_000L)
    } catch (_: Throwable) {
      0L
    }
  }
}
