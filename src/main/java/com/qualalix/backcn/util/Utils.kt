/*
 * Groups app-wide helpers: paths, VPN control through service messages, the token header, network
 * and time-zone queries, service and package lookups, and asset reading. Node latency is measured
 * by running the shell `ping`, passing each output line through `getTime`, and averaging the
 * delays it finds into whole milliseconds. Most helpers return a fallback instead of throwing:
 * 1000 ms, null, an empty map or an empty string.
 */
package com.qualalix.backcn.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import com.qualalix.backcn.BackCNApplication
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.service.BackCNVpnService
import org.jetbrains.anko.toast
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.net.NetworkInterface
import java.util.HashMap
import java.util.TimeZone

object Utils {
    /**
     * Removes every "files" from the internal files path, so "/data/user/0/pkg/files" becomes
     * "/data/user/0/pkg/"; any other "files" in the path is removed too. The external listing is
     * only logged.
     */
    fun packagePath(context: Context): String {
        val inside = context.filesDir.toString()
        // listFiles returns null when the external directory is missing, and nothing is listed then.
        val store = File("${context.getExternalFilesDir("")?.absolutePath}/").listFiles()
        store?.forEach { file ->
            Log.d("BackCN", String.format(">>>> %s", file.absoluteFile.toString()))
        }
        return inside.replace("files", "")
    }

    fun startVPN(context: Context) {
        BackCNVpnService.startVPN(context)
    }

    fun getSim() {

    }

    fun getTokenMap(): Map<String, String> {
        val headerMap = HashMap<String, String>()
        // When no token is set, the header is still sent with an empty value.
        headerMap["token"] = BackCNConfigManager.INSTANCE.token ?: ""
        return headerMap
    }

    fun getLocation() {

    }

    fun getTimeZone(): String {
        return TimeZone.getDefault().id
    }

    /**
     * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6;
     * returns null when there is none or the lookup throws.
     */
    fun getLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Returns the average reply delay in whole milliseconds, or 1000 when no delay could be parsed
     * or anything fails.
     */
    fun pingNodeIp(nodeIp: String?): Int {
        Log.d("BackCN", "Start ping node ip.")
        var time = 1000
        val runtime = Runtime.getRuntime()
        var process: Process? = null
        var inputStreamReader: InputStreamReader? = null
        try {
            // `-c 3` sends three probes and `-w 2` ends the whole run after two seconds, so at
            // most three samples are seen.
            process = runtime.exec("ping -c 3 -w 2 $nodeIp")
            Log.d("BackCN", "Start ping node ip 2.")
            if (process == null) {
                time = 1000
            } else {
                inputStreamReader = InputStreamReader(process.inputStream)
                val bufferedReader = LineNumberReader(inputStreamReader)
                var line: String?
                var totalDelay: BigDecimal = BigDecimal(0)
                var pingCount: Int = 0
                Log.d("BackCN", "Start ping node ip 3. $nodeIp")
                line = bufferedReader.readLine()
                Log.d("BackCN", "Start ping node ip 4. $nodeIp")
                // All output is read to the end before `waitFor`, so the child cannot stall on a
                // full output pipe while this thread waits.
                while (line != null) {
                    Log.d("BackCN", "--- $line")
                    val t = getTime(line)
                    if (t != null) {
                        totalDelay = totalDelay.add(t)
                        pingCount++
                    }
                    line = bufferedReader.readLine()
                }
                time = if (pingCount > 0) {
                    // Three replies of 20.1, 20.2 and 21.0 sum to 61.3; dividing gives 20.43, and
                    // `toBigInteger` truncates this to 20.
                    totalDelay.divide(pingCount.toBigDecimal(), 2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toBigInteger().toInt()
                } else {
                    1000
                }
                Log.d("BackCN", "Start ping node ip waitFor. $time")
                val ret = process.waitFor()
                Log.d("BackCN", "Start ping node ip waitFor end. $ret")
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            time = 1000
        } finally {
            // Runs on success and failure alike, ending the child process and releasing its
            // stream.
            process?.destroy()
            if (inputStreamReader != null) {
                inputStreamReader.close()
            }
            runtime.gc()
        }
        return time
    }

    /**
     * Each call gets a single line, so the split yields just that line. For "64 bytes ...
     * time=23.4 ms", the text after "time=" is cut at "ms", giving "23.4 ", which is trimmed to
     * 23.4.
     */
    private fun getTime(line: String): BigDecimal? {
        val pingTimeSplitList = line.split("\n")
        val pingTime = pingTimeSplitList.filter {
            if (it.indexOf("100% packet loss") != -1) {
                // `filter` is inline, so this `return` leaves `getTime` itself; a summary line
                // with full loss therefore counts as one 1000 ms sample in the average.
                return BigDecimal("1000")
            } else {
                return@filter it.indexOf("time=") != -1
            }
        }.map {
            val start = it.indexOf("time=") + 5
            val substr = it.substring(start)
            val end = substr.indexOf("ms")
            substr.substring(0, end)
        }.lastOrNull()

        return if (pingTime != null) {
            BigDecimal(pingTime.trim())
        } else {
            null
        }
    }

    /**
     * Matches the exact fully qualified class name against up to 999 running services.
     */
    fun isServiceRun(context: Context, className: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val serviceList = activityManager
                .getRunningServices(999)
        val i = serviceList.iterator()
        while (i.hasNext()) {
            val serviceInfo = i.next()
            val mName = serviceInfo.service.className
            if (mName == className) {
                return true
            }
        }
        return false
    }

    fun stopVPN(context: Context) {
        // Shows a toast and then sends the same stop message as `stopVPNNoToast`.
        context.toast("服务关闭中")
        MessageUtil.sendMsg2Service(context, Const.MSG_STATE_STOP, "")
    }

    fun stopVPNNoToast(context: Context) {
        MessageUtil.sendMsg2Service(context, Const.MSG_STATE_STOP, "")
    }

    fun restartVPN(context: Context) {
        MessageUtil.sendMsg2Service(context, Const.MSG_STATE_RESTART, "")
    }

    /**
     * Writes the full stack trace, including causes, into a string for logging.
     */
    fun getExceptionString(e: Throwable): String {
        val str = StringWriter()
        val printWriter = PrintWriter(str)
        e.printStackTrace(printWriter)
        printWriter.close()
        return str.toString()
    }

    /**
     * Returns false when there is no active network, and true only when that network is Wi-Fi.
     */
    fun isWifi(mContext: Context): Boolean {
        val cm = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetInfo = cm.activeNetworkInfo
        return activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * The map is empty if the lookup throws; a null package info would store versionCode as the
     * text "null".
     */
    fun getPkgInfo(ctx: Context): MutableMap<String, String> {
        val dataMap = HashMap<String, String>()
        try {
            val pm = ctx.packageManager
            val pi = pm.getPackageInfo(ctx.packageName, PackageManager.GET_ACTIVITIES)
            dataMap["versionName"] = pi?.versionName ?: ""
            dataMap["versionCode"] = "${pi?.versionCode}"
        } catch (e: Exception) {
            Log.d("BackCN", String.format("Get pkg info error. Error : %s.", getExceptionString(e)))
        }
        return dataMap
    }

    /**
     * Returns an empty string on any failure, including a null app or file name; otherwise every
     * line, the last included, ends with a newline.
     */
    fun readTextFromAssets(app: BackCNApplication?, fileName: String?): String {
        var bufReader: BufferedReader? = null
        try {
            val inputStreamReader = InputStreamReader(app?.assets?.open(fileName!!)!!)
            bufReader = BufferedReader(inputStreamReader)
            var line: String? = ""
            val result = StringBuilder(128)
            line = bufReader.readLine()
            // Reads to the end, each line followed by a line break.
            while (line != null) {
                result.append(line).append("\n")
                line = bufReader.readLine()
            }
            return result.toString()
        } catch (e: Exception) {
            return ""
        } finally {
            bufReader?.close()
        }
    }
}
