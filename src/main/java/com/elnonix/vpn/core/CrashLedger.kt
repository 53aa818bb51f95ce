package com.elnonix.vpn.core

import java.io.File
import java.io.FileOutputStream

/**
 * Crash breadcrumbs for an uncaught JVM exception that takes the process down.
 *
 * Each uncaught exception is appended as one tab-separated line to a small, size-bounded
 * file, written synchronously before the previous handler runs.
 */
internal class CrashLedger(
  private val directory: File,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val maxBytes: Long = MAX_BYTES,
) {

  /** Append one record. */
  fun record(thread: Thread, error: Throwable) {
    append(format(clock(), thread.name, error))
  }

  /**
   * Install as the default uncaught-exception handler.
   *
   * The previous handler is chained, not replaced, so the platform's "has stopped" dialog
   * and anyone else's handler keep working. Idempotent.
   */
  fun install() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Only the current default handler is checked. If ours is already there, wrapping it again
    // would record each crash twice.
    if (previous is LedgerHandler) return
    Thread.setDefaultUncaughtExceptionHandler(LedgerHandler(this, previous))
  }

  private fun append(line: String) {
    synchronized(LOCK) {
      directory.mkdirs()
      FileOutputStream(file, true).use { it.write("$line\n".toByteArray()) }
      // The size check runs after the append, so the new record is among the last KEEP_LINES lines
      // that trim keeps.
      if (file.length() > maxBytes) trim()
    }
  }

  /** Keeps the file size-bounded: only the last KEEP_LINES non-empty lines survive. */
  private fun trim() {
    val kept = file.readLines().filter { it.isNotEmpty() }.takeLast(KEEP_LINES)
    val replacement = File(directory, "$FILE_NAME.new")
    replacement.writeText(kept.joinToString(separator = "\n", postfix = "\n"))
    // The lines go to a side file first, so a successful rename swaps in the whole trimmed file at
    // once.
    if (!replacement.renameTo(file)) {
      // If the rename fails, degrade to an in-place rewrite of the live file.
      file.writeText(kept.joinToString(separator = "\n", postfix = "\n"))
      // Removes the side file so it is not left next to the log.
      replacement.delete()
    }
  }

  class LedgerHandler(
    private val ledger: CrashLedger,
    private val previous: Thread.UncaughtExceptionHandler?,
  ) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, error: Throwable) {
      // A crash breadcrumb that itself throws must not eat the real crash: the recorder
      // swallows, and the cause still reaches the old handler either way.
      try {
        ledger.record(thread, error)
      } catch (_: Throwable) {
      }
      // With no previous handler the trace is printed as the thread group would print it; the
      // group itself would hand it back to this default handler, round and round.
      if (previous != null) previous.uncaughtException(thread, error) else error.printStackTrace()
    }
  }

  // This is a getter, so each access builds a fresh File from directory.
  private val file get() = File(directory, FILE_NAME)

  internal companion object {

    const val FILE_NAME = "native_crash.log"

    const val KEEP_LINES = 20
    const val MAX_BYTES = 16 * 1024L

    // Frames kept per trace.
    private const val MAX_FRAMES = 6

    // Bounds the walk down the cause chain, so a cyclic chain cannot stall the handler.
    private const val MAX_CAUSE_HOPS = 10
    private const val MAX_CAUSE_FRAMES = 4

    // Serialises the appends and the trim.
    private val LOCK = Any()

    // Raw input is cut to this many chars before cleaning.
    private const val RAW_LIMIT = 4 * 1024

    fun format(atMillis: Long, threadName: String, error: Throwable): String {
      val causeChain = rootCause(error)
      val className = error::class.java.name

      val fields = buildList {
        add(atMillis.toString())
        add("jvm")
        add("thread=${clean(threadName, 40)}")
        add("type=${clean(className, 100)}")
        add("msg=${clean(error.message.orEmpty(), 160)}")
        add("at=${clean(frames(error, MAX_FRAMES), 400)}")

        // This is an identity check. The cause fields appear only when the chain has an inner
        // throwable distinct from error.
        if (causeChain !== error) {
          add("cause=${clean(causeChain::class.java.name, 100)}")
          add("cause_at=${clean(frames(causeChain, MAX_CAUSE_FRAMES), 400)}")
        }
      }

      // clean collapses tabs and newlines, so no field can add a column or split the one-line
      // record.
      return fields.joinToString(separator = "\t")
    }

    /**
     * The innermost cause of [error], following at most MAX_CAUSE_HOPS links and stopping
     * at a self-referencing cause.
     */
    internal fun rootCause(error: Throwable): Throwable {
      var current = error
      var hops = 0
      // The walk stops after MAX_CAUSE_HOPS even if the chain goes deeper. For a 15-deep chain
      // this returns the cause 10 links down, not the last one.
      while (hops < MAX_CAUSE_HOPS) {
        val cause = current.cause
        if (cause == null || cause === current) return current
        current = cause
        hops += 1
      }
      return current
    }

    private fun frames(error: Throwable, limit: Int): String {
      return error.stackTrace.take(limit).joinToString(separator = " < ") { element -> describeFrame(element) }
    }

    @JvmStatic
    fun describeFrame(element: StackTraceElement): String {
        val line = element.lineNumber
        // A negative line number carries no position, so the "@line" suffix is left off.
        val place = if (line >= 0) "@$line" else ""
        return "${element.className}.${element.methodName}$place"
    }

    /**
     * One physical line, bounded: runs of whitespace, space and control characters collapse
     * to a single space, the result is trimmed, and anything past [maxCodePoints] code
     * points is cut and marked with an ellipsis.
     */
    internal fun clean(raw: String, maxCodePoints: Int): String {
      // Cutting first means cleaning never touches more than RAW_LIMIT chars, however long the
      // input.
      val bounded = if (raw.length > RAW_LIMIT) raw.substring(0, RAW_LIMIT) else raw

      val out = StringBuilder(minOf(bounded.length, maxCodePoints + 1))
      // Start as if a space already ended the output: leading controls collapse to
      // nothing instead of indenting every record by a character.
      var wroteSpace = true

      for (ch in bounded) {
        val isBreaker = ch.isWhitespace() || Character.isSpaceChar(ch) || ch.isISOControl()
        if (isBreaker) {
          if (!wroteSpace) out.append(' ')
          wroteSpace = true
        } else {
          out.append(ch)
          wroteSpace = false
        }
      }

      // Removes the single space left by leading or trailing breakers.
      val tidy = out.toString().trim()

      // This counts code points, so a surrogate pair counts as one.
      if (tidy.codePointCount(0, tidy.length) <= maxCodePoints) return tidy

      // The cut falls on a code-point boundary. With maxCodePoints 40 the result is 40 code points
      // plus '…'.
      val cut = tidy.offsetByCodePoints(0, maxCodePoints)
      return tidy.substring(0, cut) + '…'
    }
  }
}
