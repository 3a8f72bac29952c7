/*
 * Opens SelectLineActivity with a given token and checks the three outcomes of loading the line
 * list. Rows show measured latency and a back arrow that finishes the screen. A session refusal
 * closes the screen and sends the main activity key 9, and other refusals are shown as toasts.
 */
package com.qualalix.backcn

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualalix.backcn.util.BackCNConfigManager
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectLineTest {

    @get:Rule
    val host = BackCNHost()

    /**
     * A null token leaves the stored token as it is.
     */
    private fun open(token: String?): SelectLineActivity {
        if (token != null) BackCNConfigManager.INSTANCE.addToken(token)
        return Robolectric.buildActivity(SelectLineActivity::class.java, Intent(host.app, SelectLineActivity::class.java)).setup().get()
    }

    @Test
    fun listsTheNodesWithTheirLatency() {
        val activity = open("token-overseas")
        val list = activity.findViewById<RecyclerView>(R.id.selectLineRecyclerView)
        assertTrue(host.runUntil(activity) { list.childCount == 2 })
        val row = list.getChildAt(0)
        assertEquals("日本东京", row.findViewById<TextView>(R.id.selectCurrentLineTV).text.toString())
        // The stored 39 ms is replaced by the measured TCP connect time to the node.
        val cost = row.findViewById<TextView>(R.id.selectLineCostTimeTV)
        assertTrue(host.runUntil(activity) { cost.text.toString() != "39ms" })
        assertTrue(cost.text.toString(), cost.text.toString().removeSuffix("ms").toLong() < 1000)
        // The second row's free flag is shown as the text false.
        assertEquals("false", list.getChildAt(1).findViewById<TextView>(R.id.nodeFree).text.toString())

        activity.findViewById<View>(R.id.arrowLeftImgView).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionCodesCloseTheScreenAndOpenTheMeTab() {
        val activity = open(null)
        assertTrue(host.runUntil(activity) { activity.isFinishing })
        // Key 9 is the same main-activity message that MainActivityTest sends to open the me tab.
        assertEquals(9, shadowOf(host.app).broadcastIntents.last().getIntExtra("key", 0))
    }

    @Test
    fun otherCodesAreToasted() {
        val activity = open("token-locked")
        // The toast text is the server's own message.
        assertTrue(host.runUntil(activity) { ShadowToast.getTextOfLatestToast()?.toString() == "账号已被锁定" })
    }
}
