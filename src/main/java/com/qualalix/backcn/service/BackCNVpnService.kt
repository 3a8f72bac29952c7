package com.qualalix.backcn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import com.qualalix.backcn.R
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.MessageUtil
import proxycore.ProxyCore
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * Runs in the VPN process. It opens the VPN interface for the line that BackServiceInVpnProcess
 * stored last and hands it to the proxy core; the app talks to it by broadcasts (2 status, 8 stop,
 * 10 restart) and gets 3 to 7 back.
 */
class BackCNVpnService : VpnService() {

    companion object {
        fun startVPN(context: Context) {
            context.startService(Intent(context, BackCNVpnService::class.java))
        }
    }

    private var tun: ParcelFileDescriptor? = null

    private var receiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()
        val serviceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // An intent whose key matches no case is ignored.
                when (intent?.getIntExtra("key", 0)) {
                    Const.MSG_REGISTER_CLIENT ->
                        reply(if (ProxyCore.isRunning) Const.MSG_STATE_RUNNING else Const.MSG_STATE_NOT_RUNNING)
                    // The core and the interface close before the service asks to end, and the
                    // success reply is sent even though stopSelf only requests the end.
                    Const.MSG_STATE_STOP -> {
                        stopVpn()
                        stopSelf()
                        reply(Const.MSG_STATE_STOP_SUCCESS)
                    }
                    // A restart runs off the main thread, like onStartCommand, because startVpn
                    // reaches the network.
                    Const.MSG_STATE_RESTART -> thread { startVpn() }
                }
            }
        }
        // Kept so that onDestroy can unregister it.
        receiver = serviceReceiver
        // Because the receiver is NOT_EXPORTED, only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(
            this, serviceReceiver, IntentFilter(Const.BROADCAST_ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The proxy core reaches the line over the network, which the main thread may not do.
        thread { startVpn() }
        // START_STICKY lets the system recreate the service with a null intent, which starts again
        // from the stored line.
        return START_STICKY
    }

    /**
     * Starts again from the stored line and DNS, after stopping what runs. Answers 4, or 5 with the
     * reason.
     */
    @Synchronized
    private fun startVpn() {
        // Stopping first means a restart never leaves a second core or an old interface open.
        // startVpn and stopVpn share the instance lock, so a stop waits for a start in progress.
        stopVpn()
        val config = BackCNConfigManager.INSTANCE.getConfigService()
        if (config == null) {
            reply(Const.MSG_STATE_START_FAILURE, "no line selected")
            return
        }
        try {
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName("10.1.10.1"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // Each DNS list is "domain,ip|" pairs; their addresses serve the VPN's lookups.
            BackCNConfigManager.INSTANCE.dns.values.flatMap { it.split('|') }.filter { it.contains(',') }.forEach {
                builder.addDnsServer(InetAddress.getByName(it.substringAfter(',')))
            }
            // establish gives null when the app is not prepared as the VPN.
            val vpnInterface = builder.establish()
            if (vpnInterface == null) {
                reply(Const.MSG_STATE_START_FAILURE, "the VPN interface could not be opened")
                return
            }
            // tun is set before the core starts so that stopVpn can close it if the start fails.
            tun = vpnInterface
            // A non-null result is the failure reason.
            val error = ProxyCore.start(vpnInterface.fd, config)
            if (error != null) {
                stopVpn()
                reply(Const.MSG_STATE_START_FAILURE, error)
                return
            }
            reply(Const.MSG_STATE_START_SUCCESS)
        } catch (e: Exception) {
            Log.e(Const.TAG, "Start vpn error", e)
            stopVpn()
            reply(Const.MSG_STATE_START_FAILURE, e.message)
        }
    }

    @Synchronized
    private fun stopVpn() {
        // This also runs when nothing is started: tun is then null and only the core is told to
        // stop.
        ProxyCore.stop()
        tun?.close()
        tun = null
    }

    /**
     * Without content the reply carries "" rather than null.
     */
    private fun reply(key: Int, content: String? = "") {
        MessageUtil.sendMsg2Activity(this, key, content)
    }

    override fun onDestroy() {
        // The VPN stops before the receiver goes, so a late stop message cannot arrive after
        // teardown.
        stopVpn()
        receiver?.let { unregisterReceiver(it) }
        receiver = null
        super.onDestroy()
    }
}
