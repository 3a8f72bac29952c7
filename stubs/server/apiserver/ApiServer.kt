/*
 * Stand-in for BackCN's API servers (api.service.example, api.nodes.example), which are not here.
 * It answers the app's requests over HTTPS on port 443 of this machine (the JVM's hosts file,
 * stubs/server/hosts, points those names here) from the data in stubs/server/data.json. Every API
 * reply is ResultVO JSON, encrypted the way the app's Cryptor reads it; /files/ serves the files
 * that the data names. It also listens on the nodes' ports, so that the app's lines answer.
 * Users answer unpaid (estatus 1) unless a test's own call to setPaid says otherwise; a locked
 * user's account requests are refused.
 */
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class ApiServer private constructor(private val dir: File) {

    companion object {
        // The protocol's key, shared with the app's Cryptor.
        private const val KEY = "BackCN-API-Key16"
        private const val IV = "BackCN-API-IV-16"
        private const val STORE_PASSWORD = "backcn-stub"

        private var server: ApiServer? = null

        /**
         * The one server of this JVM, started on first use.
         */
        @Synchronized
        fun start(): ApiServer = server ?: ApiServer(File("stubs/server")).also { server = it }
    }

    private val data = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject

    private val paidTokens = ConcurrentHashMap.newKeySet<String>()

    /**
     * The crash reports received, as the JSON bodies that the app posted.
     */
    val crashReports = CopyOnWriteArrayList<String>()

    @Volatile
    private var version: JsonObject = data.getAsJsonObject("version")

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/stub-certs/server.p12").inputStream().use { keyStore.load(it, STORE_PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newCachedThreadPool { Thread(it, "api-server").apply { isDaemon = true } }
        https.createContext("/") { handle(it) }
        https.start()
        for (node in data.getAsJsonArray("nodes")) {
            val listener = ServerSocket(node.asJsonObject["nodePort"].asInt, 50, InetAddress.getLoopbackAddress())
            thread(isDaemon = true, name = "node-${listener.localPort}") {
                while (true) listener.accept().close()
            }
        }
    }

    fun setPaid(token: String, paid: Boolean) {
        if (paid) paidTokens.add(token) else paidTokens.remove(token)
    }

    /**
     * Makes versionCode the newest version, so that older clients are asked to upgrade; flag "1"
     * forces the upgrade, "0" offers it.
     */
    fun release(versionCode: Long, upgradeVersion: String, flag: String, remark: String) {
        version = JsonObject().apply {
            addProperty("versionCode", versionCode)
            addProperty("upgradeVersion", upgradeVersion)
            addProperty("upgradeFlag", flag)
            addProperty("remark", remark)
            add("downloadUrl", data.getAsJsonObject("version")["downloadUrl"])
        }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("token") ?: ""
            val user = data.getAsJsonArray("users").map { it.asJsonObject }
                .firstOrNull { token != "" && it["token"].asString == token }
            val path = exchange.requestURI.path
            when {
                user?.get("locked")?.asBoolean == true && (path.startsWith("/api/user/") || path.startsWith("/api/node/")) ->
                    reply(exchange, result("USER_LOCKED", "账号已被锁定", null))
                path == "/api/user/userInfo" -> reply(exchange, if (user == null) invalidToken() else success(userInfo(user, token)))
                path == "/api/node/list" -> reply(exchange, if (user == null) invalidToken() else success(data.getAsJsonArray("nodes")))
                path == "/api/node/checkFree" -> reply(exchange, if (user == null) invalidToken() else checkFree(query))
                path == "/api/localdns" -> reply(exchange, success(data.getAsJsonArray("dns")))
                path == "/api/upkeep/syncVersion" -> reply(exchange, syncVersion(query, user))
                path == "/api/upkeep/uploadCrash" -> {
                    crashReports.add(body)
                    reply(exchange, success(null))
                }
                path.startsWith("/files/") && File(dir, path).isFile -> send(exchange, File(dir, path).readBytes())
                else -> exchange.sendResponseHeaders(404, -1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
        } finally {
            exchange.close()
        }
    }

    private fun userInfo(user: JsonObject, token: String): JsonObject {
        val info = JsonObject()
        for (field in listOf("uname", "email", "mobile", "etime", "pname", "country")) {
            info.add(field, user[field])
        }
        info.addProperty("estatus", if (token in paidTokens) 0 else 1)
        return info
    }

    private fun checkFree(query: Map<String, String>): JsonObject {
        val node = data.getAsJsonArray("nodes").map { it.asJsonObject }.firstOrNull {
            it["nodeIp"].asString == query["nodeIp"] && it["nodePort"].asString == query["nodePort"]
        } ?: return result("NODE_NOT_EXISTS", "no such line", null)
        return success(Gson().toJsonTree(node["free"].asString == "1"))
    }

    private fun syncVersion(query: Map<String, String>, user: JsonObject?): JsonObject {
        val clientVersion = query["clientVersion"]?.toLongOrNull() ?: return result("ERROR_PARAM", "no clientVersion", null)
        if (clientVersion >= version["versionCode"].asLong) {
            return success(null)
        }
        val upgrade = JsonObject()
        upgrade.addProperty("id", version["versionCode"].asLong)
        upgrade.addProperty("userId", user?.get("id")?.asLong ?: 0L)
        upgrade.addProperty("clientType", query["clientType"])
        upgrade.addProperty("currentVersion", clientVersion.toString())
        for (field in listOf("upgradeVersion", "upgradeFlag", "remark", "downloadUrl")) {
            upgrade.add(field, version[field])
        }
        return result("VERSION_NEED_TO_UPGRADE", "a new version is out", upgrade)
    }

    private fun invalidToken() = result("USER_INVALID_TOKEN", "please sign in again", null)

    private fun success(data: JsonElement?) = result("SUCCESS", null, data)

    private fun result(code: String, msg: String?, data: JsonElement?) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", data)
    }

    private fun reply(exchange: HttpExchange, result: JsonObject) {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
        val encrypted = cipher.doFinal(Gson().toJson(result).toByteArray(Charsets.UTF_8))
        send(exchange, Base64.getEncoder().encode(encrypted))
    }

    private fun send(exchange: HttpExchange, bytes: ByteArray) {
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
