/*
 * Stand-in for the proxy core, the native engine that would carry the VPN interface's packets to
 * the line. It is not rebuilt here: it takes the config JSON, checks that the first outbound's
 * server answers on its port (a TCP connect), and reports running or stopped. The interface's
 * descriptor is taken and left unread.
 */
package proxycore

import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object ProxyCore {

    private const val CONNECT_TIMEOUT = 3000

    @Volatile
    var isRunning = false
        private set

    /**
     * Null once running, else why it could not start.
     */
    fun start(tunFd: Int, configJson: String): String? {
        val server = JsonParser.parseString(configJson).asJsonObject
            .getAsJsonArray("outbounds")[0].asJsonObject
            .getAsJsonObject("settings").getAsJsonArray("servers")[0].asJsonObject
        val address = server["address"].asString
        val port = server["port"].asInt
        return try {
            Socket().use { it.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT) }
            isRunning = true
            null
        } catch (e: IOException) {
            "the line $address:$port does not answer"
        }
    }

    fun stop() {
        isRunning = false
    }
}
