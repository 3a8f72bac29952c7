/*
 * Stand-in for the parts of an Android device that Robolectric, BackCN's host here, does not do by
 * itself: it hands MainActivity the real BackServiceInVpnProcess binder when it binds, creates
 * BackCNVpnService when it is started (and destroys it once it stops itself), and answers the VPN
 * consent dialog with OK as a user would. The stand-in API server runs while it does. As a test
 * rule, it lets the account check that a test started end on that test's main thread, since
 * Robolectric drops what is left on it when the test ends.
 */
package host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import apiserver.ApiServer
import com.qualalix.backcn.MainActivity
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.service.BackCNVpnService
import com.qualalix.backcn.service.BackServiceInVpnProcess
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import proxycore.ProxyCore
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

class BackCNHost : TestRule {

    val app: Application = RuntimeEnvironment.getApplication()

    val server: ApiServer = ApiServer.start()

    var vpnService: ServiceController<BackCNVpnService>? = null
        private set

    // What VpnService.prepare returns until the user has consented: the system's consent dialog.
    private val vpnConsent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

    init {
        val binder = Robolectric.buildService(BackServiceInVpnProcess::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BackServiceInVpnProcess::class.java), binder)
        ShadowVpnService.setPrepareResult(vpnConsent)
        // A new device: no proxy core runs yet.
        ProxyCore.stop()
    }

    private var launched: ActivityController<MainActivity>? = null

    /**
     * Starts the app from the launcher, as a user does after leaving it.
     */
    fun launch(): MainActivity {
        launched?.pause()?.stop()?.destroy()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }.get()
    }

    /**
     * Runs the main thread and the device's part (for activity, if given) until done() holds, or
     * false after timeoutMs.
     */
    fun runUntil(activity: Activity? = null, timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The main thread's clock moves on with real time, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            serveVpnService()
            if (activity != null) answerVpnConsent(activity)
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            try {
                base.evaluate()
            } finally {
                runUntil { !Const.LOCK.isLocked }
            }
        }
    }

    private fun serveVpnService() {
        // Bound services come through here too; Robolectric binds those itself.
        var started = shadowOf(app).nextStartedService
        while (started != null) {
            if (started.component?.className == BackCNVpnService::class.java.name) {
                val controller = vpnService ?: Robolectric.buildService(BackCNVpnService::class.java, started).create()
                vpnService = controller
                // Every start gets flags 0 and startId 0, unlike Android, which numbers each start
                // from 1 up.
                controller.withIntent(started).startCommand(0, 0)
            }
            started = shadowOf(app).nextStartedService
        }
        val running = vpnService
        if (running != null && shadowOf(running.get()).isStoppedBySelf) {
            running.destroy()
            vpnService = null
        }
    }

    private fun answerVpnConsent(activity: Activity) {
        val request = shadowOf(activity).peekNextStartedActivityForResult() ?: return
        if (request.intent.component == vpnConsent.component) {
            shadowOf(activity).nextStartedActivityForResult
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
    }
}
