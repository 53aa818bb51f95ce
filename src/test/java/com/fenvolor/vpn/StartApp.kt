package com.fenvolor.vpn

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import android.util.Base64
import com.fenvolor.vpn.host.HostKeyStore
import com.fenvolor.vpn.host.HostNetworks
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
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
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric starts the application and MainActivity as Android would, and this
 * example plays the Dart side and the platform between calls. It reads the lines of the file named
 * by `-Dstart` (README lists the line forms) and prints every reply and every call the app pushes.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private lateinit var activity: ActivityController<MainActivity>
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun run() {
        HostKeyStore.install()
        val script = File(System.getProperty("start") ?: "src/test/java/com/fenvolor/vpn/start-example.txt")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        listen()
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            step(line)
            settle(200) { false }
        }
    }

    private fun dart(): DartExecutor = activity.get().flutterEngine.dartExecutor

    private fun listen() = dart().setDartListener { channel, call, _ ->
        println("  <- $channel ${call.method} ${render(call.arguments)}")
    }

    private fun step(line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val rest = line.substringAfter(' ', "").trim()
        when (words[0]) {
            "view" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "consent" -> ShadowVpnService.setPrepareResult(null)
            "result" -> {
                val started = shadowOf(activity.get()).nextStartedActivityForResult
                if (started == null) { println("  no activity waits for a result"); return }
                val code = if (words[1] == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED
                val data = words.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) }
                shadowOf(activity.get()).receiveResult(started.intent, code, data)
            }
            "broadcast" -> {
                val intent = Intent(words[1]).setPackage(activity.get().packageName)
                words.getOrNull(2)?.let { extras(intent, JSONObject(it)) }
                activity.get().application.sendBroadcast(intent)
            }
            "wait" -> settle(rest.toLong()) { false }
            "recreate" -> { activity.recreate(); listen() }
            "network" -> HostNetworks.physical(transports.getValue(words[1]), "validated" in line, "unmetered" in line)
            "othervpn" -> HostNetworks.foreignVpn(words[1] == "up")
            "notification" -> services.values.firstNotNullOfOrNull { shadowOf(it.get()).lastForegroundNotification }
                ?.actions?.get(words[1].toInt())?.actionIntent?.send() ?: println("  no notification")
            "revoke" -> {
                ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
                (services["com.elnonix.vpn.core.FreeNetVpnService"]?.get() as VpnService?)?.onRevoke()
            }
            else -> call(words[0], words.getOrNull(1) ?: "", words.getOrNull(2))
        }
    }

    private fun call(channel: String, method: String, json: String?) {
        var reply: String? = null
        val arguments = json?.let { decode(JSONTokener(it).nextValue()) }
        dart().dartCall(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(render(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("error $errorCode: $errorMessage")
            override fun notImplemented() = answer("not implemented")
            private fun answer(text: String) = println("  -> ${text.also { reply = it }}")
        })
        // A call that waits for an activity's result answers once a `result` line delivers it.
        settle(30_000) { reply != null || shadowOf(activity.get()).peekNextStartedActivityForResult() != null }
        if (reply == null) println("  -> no reply yet")
    }

    /** Lets time pass as on a device: the main looper runs, started services run, activities show. */
    private fun settle(millis: Long, done: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis)
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            platform()
            if (done()) return
            Thread.sleep(10)
        } while (System.nanoTime() < deadline)
    }

    private fun platform() {
        val app = shadowOf(activity.get().application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        while (true) {
            val started = app.nextStartedActivity ?: break
            println("  activity started: ${started.action ?: started.component?.className} ${started.extras?.keySet() ?: ""}")
        }
    }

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
        private val transports = mapOf("wifi" to NetworkCapabilities.TRANSPORT_WIFI,
            "cellular" to NetworkCapabilities.TRANSPORT_CELLULAR, "ethernet" to NetworkCapabilities.TRANSPORT_ETHERNET)

        /** JSON as the Dart codec hands it over: whole numbers as Int where they fit, `{"$bytes": base64}` as a byte array. */
        fun decode(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> if (value.length() == 1 && value.has("\$bytes")) {
                Base64.decode(value.getString("\$bytes"), Base64.NO_WRAP)
            } else {
                value.keys().asSequence().associateWith { decode(value.get(it)) }
            }
            is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }

        fun render(value: Any?): String = when (value) {
            is ByteArray -> "{\"\$bytes\":\"${Base64.encodeToString(value, Base64.NO_WRAP)}\"}"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${render(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { render(it) }
            else -> value.toString()
        }
    }
}
