/*
 * Turns a text script into a run of the real app under Robolectric. Each line is a step that
 * either plays a platform event or sends a method call on a Dart channel. After every step, settle
 * lets 200 ms pass. During that time, platform() starts and stops the services the app asked for,
 * prints new notifications and started activities, and reports killed processes. The steps share
 * state: lastReply feeds later arguments, lastStarted feeds `run`, and services keeps one
 * controller per service class. The order of the lines therefore matters.
 */
package com.fenvolor.vpn

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.util.Base64
import android.view.WindowManager
import com.fenvolor.vpn.host.HostInstaller
import com.fenvolor.vpn.host.HostKeyStore
import com.fenvolor.vpn.host.HostNetwork
import com.fenvolor.vpn.host.HostNetworks
import com.fenvolor.vpn.host.HostPackages
import com.fenvolor.vpn.host.HostPicker
import com.fenvolor.vpn.host.LocalGateway
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * The start: Robolectric starts the application and MainActivity as Android would, and this
 * example plays the Dart side and the platform between calls. It reads the lines of the file named
 * by `-Dstart` (README lists the line forms) and prints every reply and every call the app pushes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Always read through get(), never cached, because recreate swaps in a new activity instance.
     */
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Keyed by service class name, in start order, so `notification` looks at the earliest started
     * service that has a foreground notification.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Raised before each startCommand, so the ids are 1, 2, 3 and so on across all services.
     */
    private var startId = 0
    /**
     * The last activity intent that platform() saw; `run` launches it.
     */
    private var lastStarted: Intent? = null
    /**
     * The rendered value of the last successful reply, substituted for a quoted "$reply" in later
     * arguments; before any success it is the JSON literal null.
     */
    private var lastReply = "null"
    /**
     * Every process id handed out so far, starting with the main one; a new id is the highest plus
     * one.
     */
    private val pids = mutableSetOf(4100)
    /**
     * Ids whose kill has already been printed, so each kill prints once.
     */
    private val killed = HashSet<Int>()
    /**
     * Compared by identity, so a notification object prints once, but a newly posted object prints
     * even if it looks the same.
     */
    private val shown = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())

    @Test
    fun run() {
        // Installed before the activity is built, so the app's startup already finds it.
        HostKeyStore.install()
        ShadowProcess.setPid(4100) // the main process's id, as a device hands out one
        // Without -Dstart, the example script next to this file is used.
        val script = File(System.getProperty("start") ?: "src/test/java/com/fenvolor/vpn/start-example.txt")
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        HostNetwork.install(activity.get())
        HostPicker.install(activity.get())
        // The listener belongs to the executor reached through the current activity, so `recreate`
        // installs it again.
        listen()
        for (raw in script.readLines()) {
            val line = raw.trim()
            // Blank lines and lines starting with # are neither run nor echoed.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // $CACHE lets a script name files in the app's cache directory.
            step(line.replace("\$CACHE", activity.get().cacheDir.path))
            // The condition never holds, so the full 200 ms always passes.
            settle(200) { false }
        }
    }

    private fun dart(): DartExecutor = activity.get().flutterEngine.dartExecutor

    private fun listen() = dart().setDartListener { channel, call, _ ->
        println("  <- $channel ${call.method} ${render(call.arguments)}")
    }

    /**
     * Splits into at most three words: the command, the first argument, and an unsplit remainder
     * that may hold spaces or JSON. rest is everything after the command. For `broadcast A {"k":
     * 1}`, words is [broadcast, A, {"k": 1}] and rest is `A {"k": 1}`.
     */
    private fun step(line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val rest = line.substringAfter(' ', "").trim()
        // Any first word that is not a command is a channel name; a leading & sends the call
        // without waiting for its reply.
        when (words[0]) {
            "view" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "consent" -> ShadowVpnService.setPrepareResult(null)
            "result" -> {
                // The lookup first drops plain starts and then takes the pending request, so it
                // can be answered only once.
                val started = waitingForResult()?.let { shadowOf(activity.get()).nextStartedActivityForResult }
                if (started == null) { println("  no activity waits for a result"); return }
                // Any word other than OK cancels.
                val code = if (words[1] == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED
                // Several URIs (a path stands for its file:// URI) arrive as ClipData, as from a multi-select picker.
                val uris = words.getOrNull(2)?.split(Regex("\\s+"))
                    ?.map { if (':' in it) Uri.parse(it) else Uri.fromFile(File(it).absoluteFile) }
                // The data carries only the first URI; with no URIs the result has no data at all.
                val data = uris?.let { Intent().setData(it[0]) }
                if (uris != null && uris.size > 1) {
                    // The clip starts with the first URI as well, so it holds every URI while the
                    // data holds only the first.
                    data!!.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
                // The started intent ties the result to its request code, which reaches
                // onActivityResult.
                shadowOf(activity.get()).receiveResult(started.intent, code, data)
            }
            "broadcast" -> {
                // Restricted to the app's own package.
                val intent = Intent(words[1]).setPackage(activity.get().packageName)
                // An optional JSON object becomes the intent's extras.
                words.getOrNull(2)?.let { extras(intent, JSONObject(it)) }
                activity.get().application.sendBroadcast(intent)
            }
            "image" -> {
                val spec = words[2].split(Regex("\\s+"))
                // The first spec word is WxH; for example, 640x480 gives w=640 and h=480. A
                // non-number throws and ends the run.
                val (w, h) = spec[0].split("x").map { it.toInt() }
                HostPicker.photo(File(words[1]).absoluteFile, w, h, spec[1], spec.getOrNull(2)?.toInt())
            }
            "debug" -> {
                // Marks the app debuggable, then writes the given text, or an empty file, into
                // noBackupFilesDir.
                activity.get().applicationInfo.flags = activity.get().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
                File(activity.get().noBackupFilesDir, words[1]).writeText(words.getOrNull(2) ?: "")
            }
            "server" -> LocalGateway.start(words[1], words[2].toInt())
            "wait" -> settle(rest.toLong()) { false }
            "recreate" -> { activity.recreate(); listen() }
            "intent" -> activity.newIntent(Intent(words[1], words.getOrNull(2)?.let { Uri.parse(it) }))
            "crash" -> Thread({ throw IllegalStateException(rest) }, "worker").apply { start(); join() }
            "exit" -> exit(JSONObject(rest))
            "file" -> File(activity.get().filesDir, rest).let { f ->
                if (f.exists()) f.readLines().forEach { println("  | $it") } else println("  no file $rest")
            }
            "debuggable" -> activity.get().applicationInfo.flags =
                activity.get().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            "focus" -> activity.windowFocusChanged(true)
            "window" -> println("  FLAG_SECURE " +
                (activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0))
            "back" -> { activity.get().onBackPressed(); println("  task moved back: ${shadowOf(activity.get()).isTaskMovedToBack}") }
            "pause" -> activity.pause()
            "resume" -> activity.resume()
            "destroy" -> activity.pause().stop().destroy()
            "run" -> runLastStarted()
            "grant" -> shadowOf(activity.get().application).grantPermissions(rest)
            "alarms" -> alarms(rest == "fire")
            "job" -> job()
            "background" -> activity.pause().stop()
            "foreground" -> activity.restart().resume()
            "apk" -> {
                Apk.build(File(activity.get().cacheDir, words[1]), words.getOrNull(2)?.let { decode(JSONObject(it)) as Map<String, Any?> }.orEmpty())
                HostPackages.signInstalled(activity.get(), Apk.cert())
            }
            "install-status" -> {
                // Maps a name to the PackageInstaller constant by reflection; SUCCESS reads
                // STATUS_SUCCESS. An unknown name throws NoSuchFieldException.
                val status = PackageInstaller::class.java.getField("STATUS_" + words[1]).getInt(null)
                // report returns false when no install session was committed.
                if (!HostInstaller.report(activity.get(), status, words.getOrNull(2))) println("  no session was committed")
            }
            "network" -> HostNetworks.physical(transports.getValue(words[1]), "validated" in line, "unmetered" in line)
            "othervpn" -> HostNetworks.foreignVpn(words[1] == "up")
            "notification" -> services.values.firstNotNullOfOrNull { shadowOf(it.get()).lastForegroundNotification }
                ?.actions?.get(words[1].toInt())?.actionIntent?.send() ?: println("  no notification")
            "revoke" -> {
                // A non-null prepare result makes VpnService.prepare ask for consent again, the
                // opposite of `consent`. The running VPN service, if there is one, then gets
                // onRevoke.
                ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
                (services["com.elnonix.vpn.core.FreeNetVpnService"]?.get() as VpnService?)?.onRevoke()
            }
            else -> call(words[0].removePrefix("&"), words.getOrNull(1) ?: "", words.getOrNull(2)?.replace("\"\$reply\"", lastReply), !words[0].startsWith("&"))
        }
    }

    /**
     * Decodes the arguments and dispatches the call. With wait set, it settles for up to 30 s
     * until a reply arrives or an activity waits for a result. If neither happens, it prints "no
     * reply yet" and marks the call late, so the answer is printed tagged with its method whenever
     * it comes. An &-call is late from the start.
     */
    private fun call(channel: String, method: String, json: String?, wait: Boolean = true) {
        var reply: String? = null
        var late = !wait
        // No JSON means null arguments.
        val arguments = json?.let { decode(JSONTokener(it).nextValue()) }
        dart().dartCall(channel, method, arguments, object : MethodChannel.Result {
            fun answer(text: String) { reply = text; if (late) println("  -> ($method) $text") }
            // Only successes update lastReply; errors and notImplemented leave the earlier value.
            override fun success(result: Any?) { lastReply = render(result); answer(lastReply) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("error $errorCode: $errorMessage")
            override fun notImplemented() = answer("not implemented")
        })
        if (!wait) return
        // A call that waits for an activity's result answers once a `result` line delivers it.
        settle(30_000) { reply != null || waitingForResult() != null }
        // Set only after waiting, so an answer that arrived in time prints just once, below.
        if (reply == null) late = true
        println("  -> ${reply ?: "no reply yet"}")
    }

    /** The activity started for a result that has not returned yet; plain starts (request code -1) are passed over. */
    private fun waitingForResult(): ShadowActivity.IntentForResult? {
        val shadow = shadowOf(activity.get())
        // Drops plain starts, whose request code is negative; an empty queue counts as 0 and ends
        // the loop.
        while ((shadow.peekNextStartedActivityForResult()?.requestCode ?: 0) < 0) shadow.nextStartedActivityForResult
        return shadow.peekNextStartedActivityForResult()
    }

    /** Lets time pass as on a device: the main looper runs, started services run, activities show. */
    private fun settle(millis: Long, done: () -> Boolean) = Dart.settle(millis) { platform(); done() }

    /**
     * Works in a fixed order: services started, then stopped by stopService, then stopped by
     * stopSelf; next, new notifications, started activities and process kills are printed.
     */
    private fun platform() {
        val app = shadowOf(activity.get().application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            // One controller per class, so repeated starts reuse it and onCreate runs once, as on
            // a device.
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // withIntent makes onStartCommand see this start's own intent.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            // A stop for a service that never started finds nothing to destroy.
            services.remove(intent.component!!.className)?.destroy()
        }
        // A service that stopped itself is destroyed and forgotten, so a later start creates a
        // fresh instance.
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        for (n in shadowOf(activity.get().getSystemService(NotificationManager::class.java)).allNotifications) {
            if (!shown.add(n)) continue
            // The link is the data of the content intent, or null when there is no content intent.
            val link = n.contentIntent?.let { shadowOf(it).savedIntent.dataString }
            println("  notification: ${n.extras.getString(Notification.EXTRA_TITLE)} | ${n.extras.getString(Notification.EXTRA_TEXT)} -> $link")
        }
        while (true) {
            val started = app.nextStartedActivity ?: break
            println("  activity started: ${started.action ?: started.component?.className} ${started.extras?.keySet()?.toList() ?: ""}")
            // Only the last start is kept for `run`.
            lastStarted = started
        }
        // add is true only the first time, so each kill prints once.
        for (pid in pids) if (ShadowProcess.wasKilled(pid) && killed.add(pid)) println("  process $pid killed")
    }

    /** The host reports an exit of an earlier process; the app then starts again, so its onCreate runs. */
    private fun exit(o: JSONObject) {
        // timestamp and reason are required, and getLong or getInt throw without them. importance
        // defaults to 100, status and rss default to 0, and an empty description becomes null.
        shadowOf(activity.get().getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setTimestamp(o.getLong("timestamp")).setReason(o.getInt("reason"))
                .setImportance(o.optInt("importance", 100)).setStatus(o.optInt("status")).setRss(o.optLong("rss"))
                .setDescription(o.optString("description").ifEmpty { null }).build())
        activity.get().application.onCreate()
    }

    /** The activity last started runs; one the manifest puts in a process of its own gets a new process id. */
    private fun runLastStarted() {
        // Needs an explicit component, because an activity named only by action cannot be looked
        // up.
        val intent = lastStarted?.takeIf { it.component != null } ?: return println("  no activity to run")
        val info = activity.get().packageManager.getActivityInfo(intent.component!!, 0)
        // The names differ when the manifest gives the activity its own process.
        if (info.processName != info.packageName) {
            // For example, with {4100} the new id is 4101. Kill records are cleared so kills in
            // the new process are reported afresh.
            val pid = pids.max() + 1
            pids += pid
            ShadowProcess.setPid(pid)
            ShadowProcess.clearKilledProcesses()
            killed.clear()
            println("  process $pid (${info.processName}) runs ${intent.component!!.shortClassName}")
        }
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Lists the scheduled alarms; `fire` also lets their time come, as the platform does. */
    private fun alarms(fire: Boolean) {
        val alarms = shadowOf(activity.get().getSystemService(AlarmManager::class.java))
        // Locale.ROOT keeps the format fixed; times use the default time zone.
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
        if (alarms.scheduledAlarms.isEmpty()) println("  no alarms")
        // Listed and fired in trigger order.
        for (alarm in alarms.scheduledAlarms.sortedBy { it.triggerAtMs }) {
            println("  alarm ${time.format(Date(alarm.triggerAtMs))}")
            if (fire) alarms.fireAlarm(alarm)
        }
    }

    /** Runs every pending job as JobScheduler would, until it finishes. */
    private fun job() {
        val scheduler = activity.get().getSystemService(JobScheduler::class.java)
        if (scheduler.allPendingJobs.isEmpty()) println("  no jobs")
        for (info in scheduler.allPendingJobs) {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
            // Only jobId is set, by reflection, so getJobId matches the pending job; every other
            // field keeps its default.
            val params = JobParameters::class.java.getDeclaredConstructor().newInstance()
            ReflectionHelpers.setField(params, "jobId", info.id)
            service.onStartJob(params)
            // Waits up to 30 s for jobFinished.
            settle(30_000) { shadowOf(service).isJobFinished }
            // Shows whether a reschedule was asked for and whether the job is still pending.
            println("  job ${info.id} retry=${shadowOf(service).isRescheduleNeeded} pending=${scheduler.getPendingJob(info.id) != null}")
        }
    }

    /**
     * Int, Long and Boolean keep their types. Everything else goes in as a string: for example,
     * 1.5 becomes "1.5", and a nested object its toString. null gives a null String extra.
     */
    private fun extras(intent: Intent, json: JSONObject) {
        for (key in json.keys()) {
            when (val value = decode(json.get(key))) {
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value?.toString())
            }
        }
    }

    companion object {
        /**
         * getValue throws for a name not listed here.
         */
        private val transports = mapOf("wifi" to NetworkCapabilities.TRANSPORT_WIFI,
            "cellular" to NetworkCapabilities.TRANSPORT_CELLULAR, "ethernet" to NetworkCapabilities.TRANSPORT_ETHERNET)

        /** JSON as the Dart codec hands it over: whole numbers as Int where they fit, `{"$bytes": base64}` as a byte array. */
        fun decode(value: Any?): Any? = when (value) {
            // JSON null and Kotlin null both decode to null.
            JSONObject.NULL, null -> null
            is JSONObject -> if (value.length() == 1 && value.has("\$bytes")) {
                // Only an object whose single key is $bytes becomes bytes; with another key beside
                // it, it stays a map.
                Base64.decode(value.getString("\$bytes"), Base64.NO_WRAP)
            } else {
                // Keeps the keys in the order keys() returns them.
                value.keys().asSequence().associateWith { decode(value.get(it)) }
            }
            is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }

        /**
         * Byte arrays render in the $bytes form that decode accepts, so a byte reply passed on
         * through "$reply" decodes to bytes again. Maps and lists render as {k=v} and [..], and
         * other values through toString.
         */
        fun render(value: Any?): String = when (value) {
            is ByteArray -> "{\"\$bytes\":\"${Base64.encodeToString(value, Base64.NO_WRAP)}\"}"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${render(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { render(it) }
            else -> value.toString()
        }
    }
}
