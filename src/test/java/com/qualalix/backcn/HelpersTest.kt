/*
 * Exercises the helpers under Robolectric against the test host's server and a local listener. It
 * covers the TCP and HTTP latency probes and their failure values, the device checks, and the
 * image cache. It also checks how server refusals become BackCNException codes, which stored lines
 * and upgrades are kept, and how the line list colours and updates its latency rows.
 */
package com.qualalix.backcn

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.qualalix.backcn.exception.BackCNException
import com.qualalix.backcn.ui.adapter.LineDataAdapter
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.HttpUtil
import com.qualalix.backcn.util.Tcping
import com.qualalix.backcn.util.Utils
import com.qualalix.backcn.vo.ResultVO
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @get:Rule
    val host = BackCNHost()

    /**
     * Runs call and returns the BackCNException it throws. A normal return fails the test, and any
     * other exception passes straight through.
     */
    private fun errorOf(call: () -> Unit): BackCNException {
        try {
            call()
        } catch (e: BackCNException) {
            return e
        }
        throw AssertionError("no BackCNException")
    }

    @Test
    fun latencyHelpers() {
        // A node that listens answers in well under the 1000 ms that a failure reports.
        assertTrue(Tcping.ping("127.0.0.1", 18388, 2000, 3) < 1000)
        // Port 18399 is expected to refuse the connection, so the result is exactly that failure
        // value.
        assertEquals(1000, Tcping.ping("127.0.0.1", 18399, 2000, 3))
        // Going by these three checks, a file the server has answers in under the 1500 passed in,
        // and a missing file yields exactly 1500. The plain http address yields 2000, a value
        // different from the missing-file case.
        assertTrue(Tcping.httping("https://api.nodes.example/files/jp.png", 1500) < 1500)
        assertEquals(1500, Tcping.httping("https://api.nodes.example/files/none.png", 1500))
        assertEquals(2000, Tcping.httping("http://api.nodes.example/files/jp.png", 1500))
        // pingNodeIp takes only an address; on the loopback it is expected to answer in under
        // 1000.
        assertTrue(Utils.pingNodeIp("127.0.0.1") < 1000)
    }

    @Test
    fun deviceHelpers() {
        // getLocalIpAddress may return null, but any address it does return must not be a loopback
        // address.
        val address = Utils.getLocalIpAddress()
        assertTrue(address == null || !InetAddress.getByName(address).isLoopbackAddress)
        val connectivity = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The shadowed ConnectivityManager's active network is switched from mobile to Wi-Fi so
        // that isWifi is checked both ways.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        assertFalse(Utils.isWifi(host.app))
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(Utils.isWifi(host.app))
        // packagePath is expected to be the parent of filesDir plus a trailing slash whether or
        // not external storage exists; the wrapper below returns null from getExternalFilesDir to
        // cover the case without it.
        host.app.getExternalFilesDir("")!!.mkdirs()
        assertEquals(host.app.filesDir.parent + "/", Utils.packagePath(host.app))
        val noExternalStorage = object : ContextWrapper(host.app) {
            override fun getExternalFilesDir(type: String?): File? = null
        }
        assertEquals(host.app.filesDir.parent + "/", Utils.packagePath(noExternalStorage))
    }

    @Test
    fun imagesAreCachedUnderTheirWholeUrl() {
        // Both URLs end in the same file name but give images of different widths, which shows
        // that the cache key is the whole URL and not the last path segment.
        assertEquals(48, HttpUtil.getHttpBitmap("https://api.nodes.example/files/jp.png")!!.width)
        assertEquals(96, HttpUtil.getHttpBitmap("https://api.nodes.example/files/hd/jp.png")!!.width)
    }

    @Test
    fun serverErrorCodes() {
        // Session codes keep their own code; any other refusal becomes "ERROR" with the server's message.
        assertEquals("USER_INVALID_TOKEN", errorOf { HttpUtil.heartBeat("token-unknown") }.errorCode)
        val locked = errorOf { HttpUtil.heartBeat("token-locked") }
        assertEquals("ERROR", locked.errorCode)
        assertEquals("账号已被锁定", locked.errorMsg)
        // An empty token gets the session code even when the line checked is free, while a valid
        // token with a line the server rejects gets the generic ERROR.
        assertEquals("USER_INVALID_TOKEN", errorOf { HttpUtil.checkNodeFree("", freeLine()) }.errorCode)
        assertEquals("ERROR", errorOf { HttpUtil.checkNodeFree("token-overseas", deadLine()) }.errorCode)
        // For a valid token, checkNodeFree returns the server's answer about the line: false for
        // the paid line and true for the free one.
        assertEquals(false, HttpUtil.checkNodeFree("token-overseas", paidLine()))
        assertEquals(true, HttpUtil.checkNodeFree("token-overseas", freeLine()))
    }

    @Test
    fun storedLineAndUpgradeNeedAllTheirParts() {
        // A line without a name, or with port 0, leaves no stored line; only a complete line is
        // stored and read back.
        assertNull(BackCNConfigManager.INSTANCE.selectLineActivity)
        BackCNConfigManager.INSTANCE.addSelectLineActivity(freeLine().apply { lineName = null })
        assertNull(BackCNConfigManager.INSTANCE.selectLineActivity)
        BackCNConfigManager.INSTANCE.addSelectLineActivity(com.qualalix.backcn.aidl.SelectLineVO("127.0.0.1", 0, "p", "1", "零端口"))
        assertNull(BackCNConfigManager.INSTANCE.selectLineActivity)
        BackCNConfigManager.INSTANCE.addSelectLineActivity(freeLine())
        assertTrue(BackCNConfigManager.INSTANCE.selectLineActivity!!.isFree)

        // An upgrade with an empty download URL is not kept, while one with a URL is. A later
        // upgrade with an empty version number clears the stored upgrade back to null.
        val upgrade = ResultVO.UpgradeVersion(-1, 1001, "android", "", "1.1", "", "0", "新版本", "")
        BackCNConfigManager.INSTANCE.addUpgradeVersion(upgrade)
        assertNull(BackCNConfigManager.INSTANCE.upgradeVersion)
        BackCNConfigManager.INSTANCE.addUpgradeVersion(upgrade.copy(downloadUrl = "https://api.service.example/files/backcn.apk"))
        assertEquals(1001L, BackCNConfigManager.INSTANCE.upgradeVersion?.userId)
        BackCNConfigManager.INSTANCE.addUpgradeVersion(upgrade.copy(upgradeVersion = "", downloadUrl = "https://api.service.example/files/backcn.apk"))
        assertNull(BackCNConfigManager.INSTANCE.upgradeVersion)
    }

    @Test
    fun rowsOf500MsOrMoreAreRed() {
        val activity = Robolectric.buildActivity(SelectLineActivity::class.java).get()
        val adapter = LineDataAdapter(mutableListOf(freeLine().apply { lineCostTime = "500" }, freeLine().apply { lineCostTime = "480" }), activity)
        val parent = FrameLayout(activity)
        val red = activity.getColor(R.color.redTextColor)
        // Both holders share one parent, and onBindViewHolder picks the list entry by position.
        val slow = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 0) }
        val fast = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 1) }
        assertEquals(red, slow.selectLineCostTimeTV.currentTextColor)
        assertNotEquals(red, fast.selectLineCostTimeTV.currentTextColor)
        assertEquals(R.drawable.red_dot_shape_circle, shadowOf(slow.dotButton.background).createdFromResId)
        assertEquals(R.drawable.blue_dot_shape_circle, shadowOf(fast.dotButton.background).createdFromResId)
        assertEquals("500ms", slow.itemView.findViewById<TextView>(R.id.selectLineCostTimeTV).text.toString())
    }

    @Test
    fun aPingThatEndsAfterTheRowShowsAnotherLineIsDropped() {
        val activity = Robolectric.buildActivity(SelectLineActivity::class.java).get()
        val adapter = LineDataAdapter(mutableListOf(deadLine().apply { lineCostTime = "39" }, freeLine().apply { lineCostTime = "39" }), activity)
        val row = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        // Each posted result is looked at as it lands; the dead line's 1000 ms must never show.
        val looper = shadowOf(Looper.getMainLooper())
        val shown = mutableSetOf<String>()
        // The main looper is run one task at a time for two seconds, sleeping 10 ms whenever it is
        // idle, and the row's text is recorded after each task.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask().also { shown += row.selectLineCostTimeTV.text.toString() }
        }
        assertFalse(shown.toString(), "1000ms" in shown)
        // At least one text other than the stored 39ms must appear, which shows that the free
        // line's own measurement did reach the row.
        assertTrue(shown.toString(), shown.any { it != "39ms" })
    }
}
