package com.qualalix.backcn.util

import android.content.Context
import android.content.Intent
import com.qualalix.backcn.constant.Const

/**
 * Broadcasts between the app's parts. Each carries the Int extra "key" and the String extra
 * "content", and stays inside this package.
 */
object MessageUtil {

    fun sendMsg2MainActivity(context: Context, key: Int, content: String?) {
        send(context, Const.BROADCAST_ACTION_MAIN_ACTIVITY, key, content)
    }

    fun sendMsg2Service(context: Context, key: Int, content: String?) {
        send(context, Const.BROADCAST_ACTION_SERVICE, key, content)
    }

    /**
     * The VPN service's replies, read by SpeedFragment.
     */
    fun sendMsg2Activity(context: Context, key: Int, content: String?) {
        send(context, Const.BROADCAST_ACTION_ACTIVITY, key, content)
    }

    private fun send(context: Context, action: String, key: Int, content: String?) {
        val intent = Intent(action)
        // With the package set, receivers of this app in both its processes get the broadcast, and
        // no other app does.
        intent.setPackage(context.packageName)
        intent.putExtra("key", key)
        // A null content goes as a null extra, and getStringExtra then returns null.
        intent.putExtra("content", content)
        // Delivery is asynchronous: this returns before any receiver runs.
        context.sendBroadcast(intent)
    }
}
