/*
 * Hosts the Flutter UI and owns the native channels it talks to. configureFlutterEngine creates
 * each channel, attaches it to the engine's messenger, and gives this activity to the ones that
 * need it. Later lifecycle callbacks send new intents, activity results and foreground state to
 * those channels. onDestroy detaches every channel and drops its reference.
 */
package com.fenvolor.vpn

import android.content.Intent
import com.elnonix.vpn.core.DeepLinkChannel
import com.elnonix.vpn.core.FreeNetVpnChannel
import com.elnonix.vpn.core.NoticeChannel
import com.elnonix.vpn.core.ReportChannel
import com.elnonix.vpn.core.UpdateInstallChannel
import com.elnonix.vpn.core.UpdateInstallState
import com.elnonix.vpn.core.WindowGuardChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    private var vpn: FreeNetVpnChannel? = null
    private var links: DeepLinkChannel? = null
    private var updates: UpdateInstallChannel? = null
    private var notices: NoticeChannel? = null
    private var reports: ReportChannel? = null
    private var windowGuard: WindowGuardChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Activity results are forwarded to the channel from onActivityResult() below.
        val ch = FreeNetVpnChannel(applicationContext)
        ch.attach(flutterEngine.dartExecutor.binaryMessenger)
        ch.attachActivity(this)
        vpn = ch

        val deepLinks = DeepLinkChannel().apply {
            attach(flutterEngine.dartExecutor.binaryMessenger)
            // The launch intent is offered right after attach, so a link that started the activity
            // is handled the same way as later ones from onNewIntent.
            offer(intent)
        }
        links = deepLinks

        updates = UpdateInstallChannel(this).apply {
            attach(flutterEngine.dartExecutor.binaryMessenger)
        }

        notices = NoticeChannel(this).apply {
            attach(flutterEngine.dartExecutor.binaryMessenger)
        }

        reports = ReportChannel(applicationContext).apply {
            attach(flutterEngine.dartExecutor.binaryMessenger)
            attachActivity(this@MainActivity)
        }

        // Window-security channel -- see `WindowGuardChannel`'s class doc.
        windowGuard = WindowGuardChannel().apply {
            attach(flutterEngine.dartExecutor.binaryMessenger)
            attachActivity(this@MainActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one that created the
        // activity.
        setIntent(intent)
        links?.offer(intent)
    }

    @Deprecated("Used for VPN permission + report export interop")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each channel returns true when it handled the result. The VPN channel is checked first,
        // and super only sees results that neither channel claimed.
        if (vpn?.onActivityResult(requestCode, resultCode) == true) return
        if (reports?.onActivityResult(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before takeConfirm is called. Any confirm intent it returns is started
        // while the activity is resumed.
        UpdateInstallState.foreground = true
        UpdateInstallState.takeConfirm()?.let { intent ->
            try {
                startActivity(intent)
            } catch (e: Exception) {
                // The pending confirm intent could not be started; ignored.
            }
        }
    }

    override fun onPause() {
        // The flag is cleared before the superclass pause runs, so it is already false while the
        // activity is pausing.
        UpdateInstallState.foreground = false
        super.onPause()
    }

    /**
     * A system Back at the root sends the task to the background instead of
     * popping the navigator. Returns true = the press was consumed.
     */
    override fun popSystemNavigator(): Boolean {
        moveTaskToBack(true)
        return true
    }

    override fun onDestroy() {
        // Channels that know about the activity are released from it before they are detached.
        // Each field is then set to null, so a later callback through the safe calls above reaches
        // no channel.
        vpn?.detachActivity(this)
        vpn?.detach()
        vpn = null
        links?.detach()
        links = null
        updates?.detach()
        updates = null
        notices?.detach()
        notices = null
        reports?.detachActivity(this)
        reports?.detach()
        reports = null
        windowGuard?.detachActivity(this)
        windowGuard?.detach()
        windowGuard = null
        super.onDestroy()
    }
}
