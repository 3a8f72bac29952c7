/*
 * Replaces the thread-wide default uncaught exception handler with a singleton. On a crash it logs
 * the stack text and uploads it, together with package and device details and the stored token. It
 * then opens RemindActivity with source "crash" and ends the process. init must run first, because
 * it fills the lateinit fields that uncaughtException reads and keeps the earlier handler as a
 * fallback.
 */
package com.qualalix.backcn.exception

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.qualalix.backcn.RemindActivity
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.HttpUtil
import com.qualalix.backcn.util.Utils
import org.jetbrains.anko.doAsync
import java.lang.Thread.UncaughtExceptionHandler

class CrashHandler: UncaughtExceptionHandler {

    companion object {
        val INSTANCE = CrashHandler()
    }

    private lateinit var mContext: Context

    private lateinit var mDefaultHandler: UncaughtExceptionHandler

    fun init(context: Context) {
        mContext = context
        // Read the previous handler before installing this one; reversing the order would store
        // this handler as its own fallback.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        if(!handleException(t, e)) {
            mDefaultHandler.uncaughtException(t, e)
        } else {
            val i = Intent(mContext, RemindActivity::class.java)
            // Needed because mContext may not be an activity, and starting an activity from such a
            // context requires a new task.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            i.putExtra("source", "crash")
            mContext.startActivity(i)
            // The process ends here, so the previous handler is not reached on this path.
            System.exit(0)
        }
    }

    private fun handleException(t: Thread, e: Throwable?): Boolean {
        if(e == null) return false
        val deviceInfoMap = collectDeviceInfo(mContext)
        deviceInfoMap["crashInfo"] = Utils.getExceptionString(e)

        Log.e(Const.TAG, deviceInfoMap["crashInfo"])

        // The upload runs off the crashing thread, and ends before the process does.
        doAsync {
            HttpUtil.uploadCrashInfo(deviceInfoMap, BackCNConfigManager.INSTANCE.token)
        }.get()
        return true
    }

    private fun collectDeviceInfo(ctx: Context): MutableMap<String, String> {
        // Starts from the map returned by Utils.getPkgInfo and adds an otherInfo entry shaped like
        // "[Device Manufacturer = M", "Device Model = D", "Android Version = R", "Android SDK =
        // S]", one per line.
        val map = Utils.getPkgInfo(ctx)
        val sb = StringBuilder(128)
        sb.append("[Device Manufacturer = ").append(Build.MANUFACTURER).append("\n")
        sb.append("Device Model = ").append(Build.MODEL).append("\n")
        sb.append("Android Version = ").append(Build.VERSION.RELEASE).append("\n")
        sb.append("Android SDK = ").append(Build.VERSION.SDK_INT)
        sb.append("]").append("\n")

        map["otherInfo"] = sb.toString()

        return map
    }
}
