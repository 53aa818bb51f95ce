package com.elnonix.vpn.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Calendar

/**
 * Хранит принятые снимки аккаунтов (полку) и зашифрованную cookie-сессию.
 * Все чтения и записи идут под одним [lock]. Файлы пишутся
 * write-temp + fsync + rename.
 */
internal class NoticeLedger(
    /** Каталог, в котором лежат файлы полки и сессии. */
    private val directory: File,
    private val sealer: NoticeSealer,
    private val effects: NoticeEffects,
    /** Источник текущего времени. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val calendar: () -> Calendar = { Calendar.getInstance() },
    /** Источник случайного значения для новой сессии. */
    private val random: () -> Long = { SecureRandom().nextLong() },
) {
    // Every file read and write below runs under this one lock, so a commit never sees a
    // half-changed shelf or session.
    private val lock = Any()

    private val stateFile: File get() = File(directory, STATE_FILE)
    private val sessionFile: File get() = File(directory, SESSION_FILE)

    // ─── Коммит снимков ──────────────────────────────────────────────────
    /**
     * Единственное место, которое сравнивает и пишет полку. Возвращает
     * события, которые ушли к пользователю.
     */
    fun commit(uid: Long, next: AccountSnapshot): CommitResult =
        synchronized(lock) { commitLocked(uid, next) }

    /** [commit] только если отпечаток текущей сессии совпадает с [expected]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun commitFor(expected: SessionFingerprint, next: AccountSnapshot): CommitResult? =
        synchronized(lock) {
            // A missing, unreadable or undecryptable session gives null, and nothing is written.
            val current = readSession() ?: return null
            if (current.fingerprint() != expected) return null
            return commitLocked(current.uid, next)
        }

    /** Невалидный JSON, снимок или uid → null без записи. */
    fun commitSnapshotJson(uid: Long, json: String): CommitResult? {
        val parsed = try {
            NoticeJson.parse(json)
        } catch (ignored: NoticeJsonException) {
            return null
        }
        val snapshot = AccountSnapshot.fromJsonStrict(parsed) ?: return null
        // A non-positive uid is rejected only after the JSON has parsed.
        if (uid <= 0L) return null
        return commit(uid, snapshot)
    }

    private fun commitLocked(uid: Long, snapshot: AccountSnapshot): CommitResult {
        val root = readState()
        val key = accountKey(uid)
        // The stored snapshot for this key decides which events fire. If none is stored, this
        // commit only sets the baseline.
        val prev = AccountSnapshot.fromStoredJson(root[key])
        // Без прежнего снимка событий нет — только точка отсчёта.
        val events = prev?.let { NoticeRules.eventsBetween(it, snapshot) } ?: emptyList()
        // Сначала посты, затем запись снимка.
        for (event in events) effects.post(event)

        // Every commit raises the revision by one, for example stored 4 gives 5. If the state file
        // is missing or broken, the revision starts again at 1.
        val revision = revisionOf(root) + 1L
        root[REVISION_KEY] = revision
        root[key] = snapshot.toJson()
        atomicWrite(stateFile, NoticeJson.write(root).toByteArray(Charsets.UTF_8))
        // Runs only after the write succeeds, so reminders always follow the snapshot that was
        // stored.
        scheduleRemindersLocked(snapshot)
        return CommitResult(events, revision)
    }

    // ─── Сессия ──────────────────────────────────────────────────────────
    fun arm(uid: Long, cookie: String, client: String = "android") {
        // Checked before taking the lock. Bad input throws IllegalArgumentException and leaves the
        // existing session file untouched.
        require(uid > 0 && cookie.isNotEmpty()) { "notice_session_invalid" }
        synchronized(lock) {
            // A fresh random value is drawn on every arm, even for the same uid and cookie.
            val session = NoticeSession(uid, cookie, client, random())
            val text = NoticeJson.write(session.toJson()).toByteArray(Charsets.UTF_8)
            atomicWrite(sessionFile, sealer.seal(text))
            effects.scheduleCheck()
        }
    }

    fun session(): NoticeSession? = synchronized(lock) { readSession() }

    // This takes the lock and decrypts the file on every call.
    fun hasSession(): Boolean = session() != null

    /** Сессии нет → периодическая проверка снимается. */
    fun cancelCheckIfNoSession(): Boolean = synchronized(lock) {
        val alive = readSession() != null
        if (!alive) effects.cancelCheck()
        // Returns true only when the check was cancelled.
        !alive
    }

    /** Перепланирует напоминания по сохранённому снимку текущей сессии. */
    fun restoreReminders(): Boolean = synchronized(lock) {
        // With no session or no stored snapshot, existing reminders are left as they are and false
        // is returned.
        val uid = readSession()?.uid ?: return false
        val snapshot = AccountSnapshot.fromStoredJson(readState()[accountKey(uid)]) ?: return false
        scheduleRemindersLocked(snapshot)
        true
    }

    /** Удаляет сессию, только если её отпечаток совпадает с [expected]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun retireIfSession(expected: SessionFingerprint): Boolean = synchronized(lock) {
        val current = readSession()
        if (current?.fingerprint() != expected) return@synchronized false
        deleteSession()
        effects.cancelCheck()
        effects.cancelReminders()
        true
    }

    /** Безусловный выход: удаляет сессию и снимает проверку и напоминания. */
    fun disarm() = synchronized(lock) {
        deleteSession()
        effects.cancelCheck()
        effects.cancelReminders()
    }

    /** Текущая ревизия полки. */
    fun revision(): Long = synchronized(lock) { revisionOf(readState()) }

    fun snapshotOf(uid: Long): AccountSnapshot? = synchronized(lock) {
        AccountSnapshot.fromStoredJson(readState()[accountKey(uid)])
    }

    // ─── Напоминания ─────────────────────────────────────────────────────
    private fun scheduleRemindersLocked(snapshot: AccountSnapshot) {
        // All reminders are cleared first, so none from an earlier snapshot survives. Times come
        // from the clock and calendar at this moment.
        effects.cancelReminders()
        for (reminder in NoticeRules.remindersFor(snapshot, clock(), calendar())) {
            effects.scheduleReminder(reminder)
        }
    }

    private fun accountKey(uid: Long) = "account:$uid"

    private fun revisionOf(root: Map<String, Any?>): Long =
        ((root[REVISION_KEY] as? Long) ?: 0L).coerceAtLeast(0L)

    // ─── Полка на диске ──────────────────────────────────────────────────
    private fun readState(): LinkedHashMap<String, Any?> {
        // Whether the file is missing, unreadable, not JSON or not an object, the result is an
        // empty map. The next write then replaces the whole file.
        if (!stateFile.isFile) return LinkedHashMap()
        val text = try {
            stateFile.readText(Charsets.UTF_8)
        } catch (ignored: IOException) {
            return LinkedHashMap()
        }
        val parsed = try {
            NoticeJson.parse(text)
        } catch (ignored: NoticeJsonException) {
            return LinkedHashMap()
        }
        val map = parsed as? Map<*, *> ?: return LinkedHashMap()
        val result = LinkedHashMap<String, Any?>()
        for ((key, value) in map) {
            // Записи с нестроковыми ключами отбрасываются.
            if (key is String) result[key] = value
        }
        return result
    }

    private fun readSession(): NoticeSession? {
        if (!sessionFile.isFile) return null
        val sealed = try {
            sessionFile.readBytes()
        } catch (ignored: IOException) {
            return null
        }
        // Не расшифровалось — сессии нет.
        val raw = sealer.open(sealed) ?: return null
        val parsed = try {
            NoticeJson.parse(raw.toString(Charsets.UTF_8))
        } catch (ignored: NoticeJsonException) {
            return null
        }
        return NoticeSession.fromJson(parsed)
    }

    private fun deleteSession() {
        if (sessionFile.exists() && !sessionFile.delete()) {
            // Удалить не вышло — затираем файл пустым, чтобы сессия не осталась.
            if (sessionFile.exists()) atomicWrite(sessionFile, ByteArray(0))
        }
    }

    /** write-temp + fsync + rename: частичный файл не увидит никто. */
    private fun atomicWrite(target: File, bytes: ByteArray) {
        if (!directory.isDirectory && !directory.mkdirs()) error("notice_dir_unavailable")
        // The temp file sits in the same directory, so the rename stays on one filesystem.
        val temp = File.createTempFile(target.name + ".", ".tmp", directory)
        try {
            FileOutputStream(temp).use {
                it.write(bytes)
                it.flush()
                // The data reaches disk before the rename makes it visible under the target name.
                it.fd.sync()
            }
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (ignored: AtomicMoveNotSupportedException) {
                // Without an atomic rename, the target is replaced in place.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // Removes the temp file if the write or the move failed.
            if (temp.exists()) temp.delete()
        }
    }

    internal companion object {
        const val STATE_FILE = "notify_state.json"
        const val SESSION_FILE = "notify_session.bin"

        /** Ключ счётчика ревизий, отдельно от account:&lt;uid&gt;. */
        const val REVISION_KEY = "revision"
    }
}
