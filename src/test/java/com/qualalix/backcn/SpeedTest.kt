/*
 * Drives the speed tab through MainActivity with different tokens and stored lines. It checks what
 * the heartbeat does to the stored user and line, how the connect button starts and stops the VPN,
 * and which refusals come back as toasts. It also checks how a line picked in SelectLineActivity
 * is returned and stored.
 */
package com.qualalix.backcn

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.MessageUtil
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeedTest {

    @get:Rule
    val host = BackCNHost()

    /**
     * Stores the token before launch so that the first heartbeat uses it; a null token stores
     * nothing.
     */
    private fun launchAs(token: String?): MainActivity {
        if (token != null) BackCNConfigManager.INSTANCE.addToken(token)
        return host.launch()
    }

    private fun MainActivity.selectedTab() = findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId

    /**
     * Waits for the latest toast to equal text, and names that text in the failure message.
     */
    private fun toasted(text: String, activity: Activity) =
        assertTrue(text, host.runUntil(activity) { ShadowToast.getTextOfLatestToast()?.toString() == text })

    @Test
    fun accountIsShownAndSyncedFromTheHeartbeat() {
        val activity = launchAs("token-overseas")
        assertTrue(host.runUntil(activity) { activity.text(R.id.validTimeTxtView) == "有效期至：2026-12-31" })
        // The overseas account reads back with estatus 1 by default; paidUserConnectsOnAPaidLine
        // sees it become 0 once setPaid is on.
        assertEquals(1, BackCNConfigManager.INSTANCE.userInfo.estatus)
        // The product comes from the user stored before, so it shows from the next start on.
        assertEquals("套餐：基础套餐", host.launch().text(R.id.productTxtView))
    }

    @Test
    fun expiredUserLosesALineThatIsNoLongerFree() {
        // Stored as free, but the server now says that line is paid.
        storeLine(paidLine().apply { isFree = true })
        val activity = launchAs("token-overseas")
        // After the heartbeat, the stored line's isFree reads false and the same toast appears as
        // on a disconnect.
        assertTrue(host.runUntil(activity) { BackCNConfigManager.INSTANCE.selectLineActivity?.isFree == false })
        toasted("服务关闭中", activity)
    }

    @Test
    fun invalidTokenResetsTheUserAndLine() {
        storeLine(freeLine())
        val activity = launchAs("token-unknown")
        // The stored line becomes null and the stored token reads back as an empty string.
        assertTrue(host.runUntil(activity) { BackCNConfigManager.INSTANCE.selectLineActivity == null })
        assertEquals("", BackCNConfigManager.INSTANCE.token)
    }

    @Test
    fun otherAccountErrorsAreToasted() {
        launchAs("token-locked").let { toasted("账号已被锁定", it) }
    }

    @Test
    fun connectThenDisconnect() {
        storeLine(freeLine())
        val activity = launchAs("token-overseas")
        // The first click connects: the button text turns to speed_up and the start-success toast
        // shows. The second click shows the closing toast at once, and once the button is back to
        // speed_startup no VPN service remains.
        activity.findViewById<View>(R.id.speed_cl_button).performClick()
        assertTrue(host.runUntil(activity) { activity.text(R.id.speed_cl_button) == activity.getString(R.string.speed_up) })
        assertEquals(activity.getString(R.string.vpn_start_success), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.speed_cl_button).performClick()
        assertEquals("服务关闭中", ShadowToast.getTextOfLatestToast())
        assertTrue(host.runUntil(activity) { activity.text(R.id.speed_cl_button) == activity.getString(R.string.speed_startup) })
        assertNull(host.vpnService)
    }

    @Test
    fun loginCheckBranches() {
        // No token: the heartbeat is refused and the me tab opens.
        var activity = launchAs(null)
        activity.findViewById<View>(R.id.speed_cl_button).performClick()
        assertTrue(host.runUntil(activity) { activity.selectedTab() == R.id.navigation_me })

        // A listed email goes on to up() although its country is "cn": with no line, up() refuses.
        activity = launchAs("token-listed")
        activity.findViewById<View>(R.id.speed_cl_button).performClick()
        toasted(activity.getString(R.string.please_select_line), activity)

        // Any other user in China is refused.
        activity = launchAs("token-china")
        activity.findViewById<View>(R.id.speed_cl_button).performClick()
        toasted("本产品仅支持海外访问", activity)

        // An account error from the heartbeat reaches the user as the server's message.
        activity = launchAs("token-locked")
        activity.findViewById<View>(R.id.speed_cl_button).performClick()
        toasted("账号已被锁定", activity)
    }

    @Test
    fun upRefusesAnExpiredUserOnAPaidLine() {
        storeLine(paidLine())
        val activity = launchAs("token-overseas")
        // Key 11 asks the speed tab to start the VPN; with estatus 1 and a paid line, it is
        // refused with member_expired.
        assertTrue(host.runUntil(activity) { BackCNConfigManager.INSTANCE.userInfo.estatus == 1 })
        MessageUtil.sendMsg2MainActivity(activity, 11, "")
        toasted(activity.getString(R.string.member_expired), activity)

    }

    @Test
    fun paidUserConnectsOnAPaidLine() {
        // setPaid changes the server's answer for this token, and the finally block turns it back
        // off so that other tests see an expired user.
        host.server.setPaid("token-overseas", true)
        try {
            storeLine(paidLine())
            val activity = launchAs("token-overseas")
            assertTrue(host.runUntil(activity) { BackCNConfigManager.INSTANCE.userInfo.estatus == 0 })
            MessageUtil.sendMsg2MainActivity(activity, 11, "")
            assertTrue(host.runUntil(activity) { activity.text(R.id.speed_cl_button) == activity.getString(R.string.speed_up) })
        } finally {
            host.server.setPaid("token-overseas", false)
        }
    }

    @Test
    fun chooseALineFromTheList() {
        val activity = launchAs("token-overseas")
        activity.findViewById<View>(R.id.mainSelectLineRL).performClick()
        // The line list is started for a result, so the test builds that activity from the same
        // intent and feeds its result back by hand.
        assertTrue(host.runUntil(activity) { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SelectLineActivity::class.java.name, request.intent.component?.className)

        val lines = Robolectric.buildActivity(SelectLineActivity::class.java, request.intent).setup().get()
        val list = lines.findViewById<RecyclerView>(R.id.selectLineRecyclerView)
        assertTrue(host.runUntil(lines) { list.childCount == 2 })
        // Clicking the first row finishes the list with the chosen line as its result.
        list.getChildAt(0).findViewById<View>(R.id.selectLineRalativeLayout).performClick()
        assertTrue(lines.isFinishing)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(lines).resultIntent)

        // After the result, the first line's name and port are stored and the config that
        // getConfigService builds includes this line; its flag loads later as a bitmap.
        assertEquals("日本东京", activity.text(R.id.selectLineTxtView))
        assertEquals(18388, BackCNConfigManager.INSTANCE.selectLineActivity?.nodePort)
        assertTrue(BackCNConfigManager.INSTANCE.getConfigService()!!.contains("free-line-pass"))
        val flag = activity.findViewById<ImageView>(R.id.nationalFlagImgView)
        assertTrue(host.runUntil(activity) { flag.drawable is BitmapDrawable })
    }
}
