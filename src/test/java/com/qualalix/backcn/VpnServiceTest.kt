/*
 * Drives the VPN process's service through the same broadcasts and binder that the app uses. A
 * receiver registered at construction collects each reply sent to the activity as a key and its
 * content. answered() runs BackCNHost until a reply with the given key arrives. The start and
 * restart tests put a line in the service's store, call Utils, then send numbered messages. The
 * binder test calls BackServiceInVpnProcess's AIDL interface directly and reads what it stored
 * back from BackCNConfigManager.
 */
package com.qualalix.backcn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.qualalix.backcn.aidl.VpnAidlInterface
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.service.BackServiceInVpnProcess
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.MessageUtil
import com.qualalix.backcn.util.Utils
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {

    @get:Rule
    val host = BackCNHost()

    /** What the service answered, as key to content. */
    private val replies = CopyOnWriteArrayList<Pair<Int, String?>>()

    /**
     * Runs after host and replies are set, because Kotlin initialises properties and init blocks
     * in order of declaration. The receiver is therefore in place before any test step broadcasts.
     */
    init {
        host.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                replies.add(intent.getIntExtra("key", 0) to intent.getStringExtra("content"))
            }
        }, IntentFilter(Const.BROADCAST_ACTION_ACTIVITY))
    }

    /**
     * No activity is passed, so runUntil only pumps the main thread and starts or destroys
     * BackCNVpnService. It gives false after the 10 s default.
     */
    private fun answered(key: Int) = host.runUntil { replies.any { it.first == key } }

    @Test
    fun startReportsRunningThenStatusAndStop() {
        BackCNConfigManager.INSTANCE.addSelectLineService(freeLine())
        Utils.startVPN(host.app)
        // Storing the line only in the service's store is enough for this start to succeed. With
        // nothing stored, startWithoutALineFails gets key 5 instead.
        assertTrue(answered(4))
        MessageUtil.sendMsg2Service(host.app, 2, "")
        assertTrue(answered(6))
        MessageUtil.sendMsg2Service(host.app, 8, "")
        assertTrue(answered(3))
        // Key 8 ends with the service stopping itself, which BackCNHost turns into destroy() and a
        // null vpnService.
        assertTrue(host.runUntil { host.vpnService == null })
    }

    @Test
    fun restartUsesTheLineStoredLast() {
        BackCNConfigManager.INSTANCE.addSelectLineService(freeLine())
        Utils.startVPN(host.app)
        assertTrue(answered(4))
        BackCNConfigManager.INSTANCE.addSelectLineService(deadLine())
        Utils.restartVPN(host.app)
        assertTrue(answered(5))
        // The reason names port 18399, the dead line's, not the free line's 18388, so the restart
        // read the store again. It relies on the key-5 reply being the last one received when the
        // wait ends.
        assertEquals("the line 127.0.0.1:18399 does not answer", replies.last().second)
        MessageUtil.sendMsg2Service(host.app, 2, "")
        // After the failed restart, the status request is answered with key 7 rather than the 6
        // seen while running.
        assertTrue(answered(7))
    }

    @Test
    fun startWithoutALineFails() {
        Utils.startVPN(host.app)
        assertTrue(answered(5))
        assertEquals("no line selected", replies.last().second)
    }

    @Test
    fun binderStoresTheLineAndItsConfig() {
        // A second service instance beside the one BackCNHost bound. The asserts below read the
        // stored values from BackCNConfigManager.INSTANCE.
        val binder = Robolectric.buildService(BackServiceInVpnProcess::class.java).create().get().onBind(Intent())
        val vpn = VpnAidlInterface.Stub.asInterface(binder)
        // A null line is rejected with FAILURE.
        assertEquals(Const.FAILURE, vpn.addVpnConfig(null))
        assertEquals(Const.OK, vpn.addVpnConfig(paidLine()))
        val line = vpn.currentLine
        assertEquals("美国洛杉矶", line.lineName)
        assertEquals(18389, line.nodePort)
        assertEquals("paid-line-pass", line.password)
        assertFalse(line.isFree)
        // Direct "0" sends everything through the line: no routing rule is left.
        val config = BackCNConfigManager.INSTANCE.getConfigService()!!
        assertTrue(config, config.contains("\"address\":\"127.0.0.1\",\"port\":18389,\"password\":\"paid-line-pass\""))
        assertTrue(config, config.contains("\"rules\":[]"))
        // freeLine's "1", in the place of paidLine's "0", brings a geoip:!cn rule back, so the
        // config follows the last line stored.
        vpn.addVpnConfig(freeLine())
        assertTrue(BackCNConfigManager.INSTANCE.getConfigService()!!.contains("geoip:!cn"))

        // An entry with an empty value, "other", is passed too; only the "cn" value is checked
        // afterwards.
        assertEquals(Const.OK, vpn.addDns(mapOf("cn" to "dns.cn.example,192.0.2.53|", "other" to "")))
        assertEquals("dns.cn.example,192.0.2.53|", BackCNConfigManager.INSTANCE.dns["cn"])
        // clearSPData answers with the string "OK" and also drops the stored config.
        assertEquals("OK", vpn.clearSPData())
        assertNull(BackCNConfigManager.INSTANCE.getConfigService())
    }
}
