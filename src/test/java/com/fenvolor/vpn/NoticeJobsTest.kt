/*
 * Tests the notice pipeline. arm seals a session cookie into notify_session.bin and schedules job
 * 7100, commitSnapshot stores an account snapshot, posts notifications for what changed since the
 * previous one and replaces the reminder alarms, and disarm undoes all of it. setUp installs the
 * test key store, clears NoticeLedgers' cached instance so each test starts from fresh files,
 * grants notification permission and wraps a new MainActivity in Dart. The helpers build snapshots
 * through AccountSnapshot and NoticeJson, list posted titles with their content links, and return
 * alarm times sorted.
 */
package com.fenvolor.vpn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import com.elnonix.vpn.core.AccountSnapshot
import com.elnonix.vpn.core.NoticeAlarmReceiver
import com.elnonix.vpn.core.NoticeCheckJobService
import com.elnonix.vpn.core.NoticeJson
import com.elnonix.vpn.core.NoticeLedgers
import com.fenvolor.vpn.host.HostKeyStore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NoticeJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val jobs get() = app.getSystemService(JobScheduler::class.java)
    private val session get() = File(app.filesDir, "notify_session.bin")
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        HostKeyStore.install()
        ReflectionHelpers.setStaticField(NoticeLedgers::class.java, "instance", null)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    private fun notices(method: String, args: Any? = null) = dart.call("com.elnonix.vpn/notices", method, args)
    private fun arm(uid: Any = 42, cookie: String = "sid=abc") = notices("arm", mapOf("uid" to uid, "cookie" to cookie))
    /**
     * Null when the call fails or answers null; otherwise the map holds revision and events.
     */
    private fun commit(json: String) = notices("commitSnapshot", mapOf("uid" to 42, "json" to json)).value as Map<*, *>?
    private fun snap(end: String, days: Int, refs: Int = 0, act: Int = 0, bonus: Int = 0, kop: Long = 0) =
        NoticeJson.write(AccountSnapshot("paid", true, end, days, refs, act, bonus, kop).toJson())
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) to shadowOf(it.contentIntent).savedIntent.dataString }
    private fun alarmTimes() = alarms.scheduledAlarms.map { it.triggerAtMs }.sorted()
    private fun daysAhead(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
    /** The end date [days] days from today, as the status payload writes it. */
    private fun endIn(days: Int) = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(daysAhead(days).time)
    /**
     * Reminders are expected at exactly 10:00:00.000 local time on each given day from today.
     */
    private fun tenOClock(vararg days: Int) = days.map {
        daysAhead(it).apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    }
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun armSealsTheSessionAndSchedulesTheCheck() {
        assertNull(arm().code)
        // The cookie must not appear in the file as plain text, yet NoticeLedgers reads it back.
        assertFalse(session.readText().contains("sid=abc"))
        assertEquals("sid=abc", NoticeLedgers.of(app).session()!!.cookie)
        assertEquals(NoticeCheckJobService::class.java.name, jobs.getPendingJob(7100)!!.service.className)
        val sealed = session.readBytes()
        // A uid of 0 or an empty cookie is refused, and the unchanged bytes show the earlier
        // session survives.
        assertEquals("notice_session_invalid", arm(uid = 0).code)
        assertEquals("notice_session_invalid", arm(cookie = "").code)
        assertArrayEquals(sealed, session.readBytes())
    }

    @Test
    fun commitPostsEventsAndReplacesReminders() {
        arm()
        // The first commit has nothing to compare with, so it has no events; an end 5 days out
        // gives reminders on days 2, 4 and 5, that is 3, 1 and 0 days before the end.
        assertEquals(mapOf("revision" to 1L, "events" to emptyList<Any>()), commit(snap(endIn(5), 5)))
        assertEquals(tenOClock(2, 4, 5), alarmTimes())
        // The revision counts commits; kop 12345 appears below as +123,45, i.e. divided by 100
        // with a comma decimal.
        assertEquals(2L, commit(snap(endIn(36), 36, refs = 1, act = 2, bonus = 7, kop = 12345))!!["revision"])
        val sub = "freenetvpn://app?tab=subscription"
        val ref = "freenetvpn://app?tab=referral"
        val expected = listOf(
            "Оплата прошла" to sub, "Новый друг по вашей ссылке" to ref, "2 друзей подключились к VPN" to ref,
            "+7 дней за друга" to ref, "Партнёрское начисление +123,45 ₽" to ref,
        )
        assertEquals(expected.toSet(), posted().toSet())
        // Reminders are replaced, not added: for an end on day 36 only days 33, 35 and 36 remain.
        assertEquals(tenOClock(33, 35, 36), alarmTimes())
        val state = File(app.filesDir, "notify_state.json").readBytes()
        // Broken JSON and a snapshot with missing fields both answer null and leave
        // notify_state.json byte-for-byte unchanged.
        assertNull(commit("{\"plan\":"))
        assertNull(commit("""{"plan":"paid","active":true}"""))
        assertArrayEquals(state, File(app.filesDir, "notify_state.json").readBytes())
    }

    @Test
    fun disarmRemovesSessionJobAndReminders() {
        arm()
        commit(snap(endIn(5), 5))
        assertNull(notices("disarm").code)
        assertFalse(session.exists())
        assertNull(jobs.getPendingJob(7100))
        assertEquals(emptyList<Long>(), alarmTimes())
    }

    @Test
    fun remindersFireAndComeBackAfterBoot() {
        arm()
        commit(snap(endIn(5), 5))
        // The earliest alarm is the day-2 one, three days before the end.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Подписка заканчивается через 3 дня" to "freenetvpn://app?tab=subscription"), posted())
        // A REMIND broadcast built by hand posts nothing more.
        broadcast(Intent(app, NoticeAlarmReceiver::class.java).setAction("com.elnonix.vpn.notice.REMIND").putExtra("title", "x"))
        assertEquals(1, posted().size)
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        // After every alarm has fired, boot brings back the same three reminder times.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        assertEquals(tenOClock(2, 4, 5), alarmTimes())
    }

    @Test
    fun scheduledCheckRetriesUnreachableHostAndRetiresWithoutSession() {
        arm()
        // With a session but no reachable host, the job asks to be retried and stays pending.
        assertTrue(runJob())
        assertNotNull(jobs.getPendingJob(7100))
        session.delete()
        // Without the session file the job finishes without a retry and is no longer pending.
        assertFalse(runJob())
        assertNull(jobs.getPendingJob(7100))
    }

    /** Runs the pending job as JobScheduler would; answers whether it asks to be retried. */
    private fun runJob(): Boolean {
        val service = Robolectric.buildService(NoticeCheckJobService::class.java).create().get()
        // JobParameters is built by reflection with only jobId set, because it offers no public
        // way to make one.
        val params = JobParameters::class.java.getDeclaredConstructor().newInstance()
        ReflectionHelpers.setField(params, "jobId", jobs.getPendingJob(7100)!!.id)
        service.onStartJob(params)
        // Polls until the service reports jobFinished, for up to 20 seconds.
        Dart.settle(20_000) { shadowOf(service).isJobFinished }
        assertTrue(shadowOf(service).isJobFinished)
        return shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun nothingIsPostedWithoutPermission() {
        // With POST_NOTIFICATIONS denied, neither commit events nor a fired reminder produce a
        // notification.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        arm()
        commit(snap(endIn(5), 5))
        commit(snap(endIn(5), 5, refs = 1))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), posted())
    }
}
