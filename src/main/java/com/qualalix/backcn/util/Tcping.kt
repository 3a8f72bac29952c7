/*
 * Measures how long a host takes to answer, in milliseconds, either by timing a raw TCP connect or
 * by timing an HTTPS GET. The repeated overload calls the single-connect overload and averages the
 * results, with 1000 as both the ceiling and the failure value. `httping` reports 2000 on any
 * exception and returns the caller's timeout on a non-200 reply, so callers can rank hosts on one
 * numeric scale.
 */
package com.qualalix.backcn.util

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class Tcping {

    companion object {
        /**
         * Averages the attempts with integer division, so 20, 30 and 41 give 30; the first attempt
         * at 1000 or more returns 1000 at once, without finishing the rest.
         */
        fun ping(ip: String, port: Int, timeout: Int, times: Int): Long {
            var allTime: Long = 0
            for (i in 1..times) {
                val ms = ping(ip, port, timeout)
                if (ms >= 1000) {
                    return 1000
                } else {
                    allTime += ms
                }
            }
            return allTime / times
        }

        fun ping(ip: String, port: Int, timeout: Int): Long {
            val socket = Socket()
            // Preset to 1000, which is left in place when any exception is caught, such as a
            // refused, unresolved or timed-out connect.
            var cost = 1000L
            try {
                val server = InetSocketAddress(ip, port)
                // The `InetSocketAddress` constructor above has already resolved the name, so this
                // timing covers only the connect.
                val start = System.currentTimeMillis()
                socket.connect(server, timeout)
                socket.remoteSocketAddress
                val now = System.currentTimeMillis()
                cost = now - start
            } catch (e: SocketTimeoutException) {
            } catch (e: SocketException) {
            } catch (e: Exception) {
            } finally {
                // Closing happens whether or not the connect worked, and errors from close are
                // dropped.
                try {
                    socket.close()
                } catch (e: Exception) {}
            }

            return cost
        }

        fun httping(pingUrl: String, timeout: Int): Long {
            var urlConnection: HttpsURLConnection? = null
            return try {
                // The start time is taken before URL parsing and connection setup, so the cost
                // also covers those steps.
                val start = System.currentTimeMillis()
                val url = URL(pingUrl)
                urlConnection = url.openConnection() as HttpsURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connectTimeout = timeout
                urlConnection.readTimeout = timeout
                urlConnection.doInput = true
                urlConnection.connect()
                // Reading `responseCode` waits for the response headers, so this happens before
                // the end time below.
                Log.d("BackCN", String.format("HTTPING url : %s. response code %d", pingUrl, urlConnection.responseCode))
                var cost: Long = 0
                val end = System.currentTimeMillis()
                if (urlConnection.responseCode == 200) {
                    cost += (end - start)
                    Log.d("BackCN", "Tcping cost time $cost")
                    cost
                } else {
                    // A reachable server that answers with anything but 200 is scored as the full
                    // timeout.
                    Log.d("BackCN", "Tcping cost time $timeout")
                    timeout.toLong()
                }
            } catch (e: SocketTimeoutException) {
                Log.d("BackCN", "Tcping SocketTimeoutException cost time 2000")
                2000
            } catch (e: IOException) {
                Log.d("BackCN", "Tcping IOException cost time 2000")
                2000
            } catch (e: Exception) {
                Log.d("BackCN", "Tcping Exception cost time 2000")
                2000
            } finally {
                urlConnection?.disconnect()
            }
        }
    }

}
