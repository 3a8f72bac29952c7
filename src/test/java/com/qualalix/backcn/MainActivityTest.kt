/*
 * Launches MainActivity through the test host. It checks that start-up registers the application
 * and the crash handler, opens the speed tab and binds the service interface, and stores the DNS
 * lists. It also checks that a tap swaps the tab icons and that main-activity broadcasts switch
 * tabs.
 */
package com.qualalix.backcn

import android.view.View
import android.webkit.WebView
import androidx.navigation.Navigation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualalix.backcn.exception.CrashHandler
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.MessageUtil
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val host = BackCNHost()

    /**
     * The id of the navigation graph's current destination, which is the tab actually showing, as
     * distinct from the item selected in the bottom bar.
     */
    private fun MainActivity.tab() = Navigation.findNavController(this, R.id.nav_host_fragment).currentDestination?.id

    /**
     * The drawable resource that a bottom-bar item's icon was created from, used to tell the
     * selected icon from the unselected one.
     */
    private fun MainActivity.icon(item: Int) =
        shadowOf(findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(item).icon).createdFromResId

    @Test
    fun startRegistersTheAppAndShowsTheSpeedTab() {
        val activity = host.launch()
        assertSame(activity.application, BackCNConfigManager.INSTANCE.application)
        assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler())
        assertEquals(R.id.navigation_speed, activity.tab())
        assertEquals(R.id.navigation_speed, activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        // The interface appears only after the looper has run, so runUntil waits for it.
        assertTrue(host.runUntil(activity) { activity.aidlInterface != null })
    }

    @Test
    fun localDnsIsStoredAsCnAndOtherLists() {
        val activity = host.launch()
        // The DNS map holds one entry keyed cn and one keyed other, each in the domain,ip| form
        // that BackCNVpnService splits into DNS servers.
        assertTrue(host.runUntil(activity) { BackCNConfigManager.INSTANCE.dns["cn"] == "dns.cn.example,192.0.2.53|" })
        assertEquals("dns.us.example,198.51.100.53|", BackCNConfigManager.INSTANCE.dns["other"])
    }

    @Test
    fun tappingATabSwapsTheIconsAndNavigates() {
        val activity = host.launch()
        // Each tap must leave only the tapped tab's icon selected; the navigation itself completes
        // later, which is why the test waits.
        activity.findViewById<View>(R.id.navigation_product).performClick()
        assertTrue(host.runUntil(activity) { activity.tab() == R.id.navigation_product })
        assertEquals(R.mipmap.taocan_selected, activity.icon(R.id.navigation_product))
        assertEquals(R.mipmap.jiasu_unselected, activity.icon(R.id.navigation_speed))
        assertEquals(R.mipmap.wode_unselected, activity.icon(R.id.navigation_me))

        activity.findViewById<View>(R.id.navigation_me).performClick()
        assertTrue(host.runUntil(activity) { activity.tab() == R.id.navigation_me })
        assertEquals(R.mipmap.wode_selected, activity.icon(R.id.navigation_me))
        assertEquals(R.mipmap.taocan_unselected, activity.icon(R.id.navigation_product))
    }

    @Test
    fun broadcastsSwitchTabsByMenuPosition() {
        val activity = host.launch()
        // 12 opens the me tab at the page it names.
        MessageUtil.sendMsg2MainActivity(activity, 12, "https://go.portal.example/order.html")
        // The me tab's WebView must load exactly the URL that was sent in the content extra.
        assertTrue(host.runUntil(activity) {
            activity.findViewById<WebView>(R.id.mycenter)?.let { shadowOf(it).lastLoadedUrl } == "https://go.portal.example/order.html"
        })
        assertEquals(R.id.navigation_me, activity.tab())
        // Keys 13, 14 and 9 select the product, speed and me tabs; 9 carries an empty content
        // here.
        for ((key, tab) in listOf(13 to R.id.navigation_product, 14 to R.id.navigation_speed, 9 to R.id.navigation_me)) {
            MessageUtil.sendMsg2MainActivity(activity, key, "")
            assertTrue("key $key", host.runUntil(activity) { activity.tab() == tab })
            // 11 starts the VPN from the speed tab only; elsewhere it does nothing.
            MessageUtil.sendMsg2MainActivity(activity, 11, "")
        }
    }
}
