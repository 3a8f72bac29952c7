/*
 * Provides blocking HTTPS calls to one API host, plus an image loader backed by a file cache, all
 * as functions on a companion object. Each API call opens an HttpsURLConnection with the shared
 * timeouts from Const and reads the whole body line by line. It then passes the body through
 * Cryptor.decrypt and parses it with Gson into a ResultVO, whose code decides whether the call
 * returns data, returns null or throws. Calls that carry identity take the token as an argument or
 * read it, with languageRegion, from BackCNConfigManager.INSTANCE. queryLocalDns and
 * uploadCrashInfo log failures and drop them, while syncVersion, checkNodeFree and heartBeat turn
 * failures in the request into a BackCNException with a code such as ERROR_NETWORK or
 * ERROR_UNKNOWN.
 */
package com.qualalix.backcn.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.qualalix.backcn.R
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.aidl.UserInfo
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.exception.BackCNException
import com.qualalix.backcn.vo.ResultVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Holds no state, and its only member is the companion object, so callers use
 * HttpUtil.getHttpBitmap(...) and the others without an instance; every call blocks, so on Android
 * it must run off the main thread or connect() raises NetworkOnMainThreadException.
 */
class HttpUtil {

    companion object{

        /**
         * Returns a decoded Bitmap for url, read from the pictures cache when a file for that URL
         * exists, or else downloaded and cached. It returns null for a null, empty or non-http
         * URL, for bytes that don't decode, and for any exception, which is logged.
         */
        fun getHttpBitmap(url: String?): Bitmap?{
            Log.d("BackCN", String.format("Load url : %s", url))
            if(url == null || url == "" || (!url.startsWith("http") && !url.startsWith("https"))){
                return null
            }
            var conn:HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var out: FileOutputStream? = null
            try {
                // Images are cached in the "pictures" directory, named after the whole URL
                var path = BackCNConfigManager.INSTANCE.application.getExternalFilesDir("")?.absolutePath?.replace("/files", "/pictures") ?: ""
                // The "/" of host and path become "_", so ".../a/logo.png" and ".../b/logo.png"
                // are cached apart, and the name stays inside the directory.
                val fileName =  url.substringAfter("://").replace("/", "_")
                val file = File(path, fileName)
                val dir = File(path)
                // mkdir creates only the last level, which suffices because pictures sits beside
                // the external files directory, whose parent exists. If creation fails, the
                // FileOutputStream below throws and the catch returns null.
                if(!dir.exists()){
                    dir.mkdir()
                }

                // A cache hit makes no request and has no freshness check; if the file no longer
                // decodes, decodeStream gives null and that null is returned without a refetch.
                if(file.exists()){
                    inputStream = FileInputStream(file)
                    return BitmapFactory.decodeStream(inputStream)
                }
                val urlObj = URL(url)
                // The cast holds only for https URLs; an http URL passes the check above but
                // throws here, and the catch turns that into null.
                conn = urlObj.openConnection() as HttpsURLConnection
                conn.requestMethod = "GET"
                // Timeouts must be set before connect(); if either expires, a
                // SocketTimeoutException is thrown and caught below.
                conn.connectTimeout = Const.CONNECT_TIMEOUT
                conn.readTimeout = Const.READ_TIMEOUT
                conn.doInput = true
                conn.connect()
                // 获取输入流
                inputStream = conn.inputStream
                // The whole body is held in memory so that the same bytes can be decoded and then
                // written unchanged to the cache file.
                val bytes = inputStream.readBytes()
                // 使用输入流生成图片
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // Only bytes that decode are cached, so a non-image response is fetched again
                // next time.
                if (bitmap != null) {
                    out = FileOutputStream(file)
                    out.write(bytes)
                }
                return bitmap
            } catch (e: Exception) {
                // Every failure, from a cache write to a timeout, ends here as a logged stack
                // trace and a null result, so callers can't tell a network error from a reply that
                // isn't an image.
                Log.e("BackCN", String.format("Load %s error. Error : %s", url, e.stackTraceToString()))
                return null
            } finally {
                inputStream?.close()
                out?.close()
                conn?.disconnect()
            }
        }


        /**
         * Fetches the local DNS list with a plain GET that sends no token or language header. It
         * returns data from a SUCCESS reply and null for an empty body or any other code;
         * exceptions from the request are logged here and also give null.
         */
        @Throws(IOException::class)
        fun queryLocalDns(): List<ResultVO.LocalDNS>? {
            var conn:HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var reader:BufferedReader? = null
            try {
                val url = URL("https://api.service.example/api/localdns")
                conn = url.openConnection() as HttpsURLConnection
                conn.connectTimeout = Const.CONNECT_TIMEOUT
                conn.readTimeout = Const.READ_TIMEOUT
                // Bypasses any installed HTTP response cache, so each call reaches the server.
                conn.useCaches = false
                conn.doInput = true
                conn.requestMethod = "GET"
                conn.connect()
                inputStream = conn.inputStream
                // Lines are joined without separators, so a body sent as "ab" and "cd" on two
                // lines becomes "abcd" before decrypting.
                reader = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder(256)
                var next = reader.readLine()
                while (next != null) {
                    sb.append(next)
                    next = reader.readLine()
                }
                // An empty body returns null before Cryptor.decrypt is called.
                if (sb.isEmpty()) {
                    return null
                }
                var str = sb.toString()
                str = Cryptor.decrypt(str)
                Log.d("BackCN", String.format("Get url %s. response : %s", "https://api.service.example/api/localdns", str))
                val gson = Gson()
                // The anonymous TypeToken subclass keeps the full generic type
                // ResultVO<List<LocalDNS>>, which Gson needs because a plain class literal loses
                // the element type to erasure.
                val result:ResultVO<List<ResultVO.LocalDNS>> = gson.fromJson(str, object : TypeToken<ResultVO<List<ResultVO.LocalDNS>>>() {}.type)
                // Only the exact code SUCCESS yields data, and that data may itself be null.
                if(result.code != "SUCCESS"){
                    return null
                }
                return result.data
            }catch (e: Exception){
                Log.e("BackCN", String.format("Query local dns error : %s", Utils.getExceptionString(e)))
            }finally {
                inputStream?.close()
                reader?.close()
                conn?.disconnect()
            }
            return null
        }

        /**
         * Asks the server whether this client's versionCode needs an upgrade. For SUCCESS and
         * VERSION_NEED_TO_UPGRADE it returns the whole ResultVO, not just data, so the caller
         * tells the two apart by code. An empty body gives null, and any other outcome inside the
         * try throws BackCNException.
         */
        @Throws(IOException::class)
        fun syncVersion(): ResultVO<ResultVO.UpgradeVersion>? {
            var conn:HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var reader:BufferedReader? = null
            try {
                // Example: versionCode 12 builds ...?clientVersion=12&clientType=android, and
                // encodedUrl.query later logs "clientVersion=12&clientType=android".
                val urlStr ="https://api.service.example/api/upkeep/syncVersion?clientVersion=${BackCNConfigManager.INSTANCE.versionCode}&clientType=android"
                val encodedUrl = URL(urlStr)
                conn = encodedUrl.openConnection() as HttpsURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = Const.CONNECT_TIMEOUT
                conn.readTimeout = Const.READ_TIMEOUT
                // Both headers come from the global config here, while checkNodeFree and heartBeat
                // take the token as an argument.
                conn.setRequestProperty("token", BackCNConfigManager.INSTANCE.token)
                conn.setRequestProperty("language", BackCNConfigManager.INSTANCE.languageRegion)
                conn.useCaches = false
                conn.doInput = true
                conn.connect()
                inputStream = conn.inputStream
                reader = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder(256)
                var next = reader.readLine()
                while (next != null) {
                    sb.append(next)
                    next = reader.readLine()
                }
                if (sb.isEmpty()) {
                    return null
                }
                var str = sb.toString()
                str = Cryptor.decrypt(str)
                Log.d("BackCN",
                    String.format("Get url %s. Query parameters : %s. response : %s",
                        "https://api.service.example/api/upkeep/syncVersion", encodedUrl.query, str))
                val gson = Gson()
                val result:ResultVO<ResultVO.UpgradeVersion> = gson.fromJson(str, object : TypeToken<ResultVO<ResultVO.UpgradeVersion?>>() {}.type)
                if(result.code == "SUCCESS" || result.code == "VERSION_NEED_TO_UPGRADE"){
                    return result
                }
                // Any other code, such as USER_INVALID_TOKEN, is thrown with the server's own code
                // and msg.
                throw BackCNException(result.code, result.msg ?: "")
            }catch (e: Exception){
                // The BackCNException thrown just above also lands in this catch; rethrowing it
                // first keeps the server's code instead of relabelling it.
                if(e is BackCNException){
                    throw e
                }
                // FileNotFoundException, which HttpURLConnection raises for replies such as 404,
                // is an IOException, so here it also becomes ERROR_NETWORK; the original exception
                // is not attached.
                if(e is IOException || e is SocketTimeoutException){
                    throw BackCNException("ERROR_NETWORK", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.network_error).toString())
                }
                // Anything else, such as a Gson parse error on a malformed decrypted body, becomes
                // ERROR_UNKNOWN with the cause attached.
                throw BackCNException("ERROR_UNKNOWN", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.intf_error).toString(), e)
            }finally {
                inputStream?.close()
                reader?.close()
                conn?.disconnect()
            }
        }

        /**
         * Asks whether the node at selectLineVO's nodeIp and nodePort is free, under the given
         * token. It returns data from a SUCCESS reply (possibly null) and null for an empty body.
         * Otherwise it throws: USER_INVALID_TOKEN and USER_NOT_EXISTS keep their own code, and
         * other codes collapse to ERROR with the server's msg.
         */
        @Throws(IOException::class)
        fun checkNodeFree(token: String, selectLineVO: SelectLineVO): Boolean?{
            // Only a fixed mask is logged; the token value itself never reaches the log.
            Log.d("BackCN", String.format("Get token : %s.", "****"))
            var conn:HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var reader:BufferedReader? = null
            try {
                val urlStr ="https://api.service.example/api/node/checkFree?nodeIp=${selectLineVO.nodeIp}&nodePort=${selectLineVO.nodePort}"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = Const.CONNECT_TIMEOUT
                conn.readTimeout = Const.READ_TIMEOUT
                conn.setRequestProperty("token", token)
                conn.setRequestProperty("language", BackCNConfigManager.INSTANCE.languageRegion)
                conn.useCaches = false
                conn.doInput = true
                conn.connect()
                // 获取输入流
                inputStream = conn.inputStream
                reader = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder(256)
                var next = reader.readLine()
                while (next != null) {
                    sb.append(next)
                    next = reader.readLine()
                }
                if (sb.isEmpty()) {
                    return null
                }
                var str = sb.toString()
                str = Cryptor.decrypt(str)
                Log.d("BackCN", String.format("Get url %s. response : %s",
                    "https://api.service.example/api/node/checkFree", str))
                val gson = Gson()
                val result:ResultVO<Boolean> = gson.fromJson(str, object : TypeToken<ResultVO<Boolean>>() {}.type)
                if(result.code != "SUCCESS"){
                    if(result.code == "USER_INVALID_TOKEN" || result.code == "USER_NOT_EXISTS"){
                        throw BackCNException(result.code, result.msg ?: "")
                    }
                    throw BackCNException("ERROR", result.msg ?: "")
                }
                return result.data
            }catch (e: Exception){
                // Each failure is logged with its stack trace before it is mapped, including the
                // BackCNException raised from the reply code.
                Log.e("BackCN",
                    String.format("Get check node free error. Url : %s. Error : %s", "https://api.service.example/api/node/checkFree", e.stackTraceToString()))
                if(e is BackCNException){
                    throw e
                }
                // This check comes before the IOException branch because FileNotFoundException is
                // a subclass of IOException; a missing endpoint or a 404 reply therefore reports
                // as an interface error rather than a network error.
                if(e is FileNotFoundException){
                    throw BackCNException("ERROR_UNKNOWN", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.intf_error).toString(), e)
                }
                if(e is IOException || e is SocketTimeoutException){
                    throw BackCNException("ERROR_NETWORK", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.network_error).toString())
                }
                throw BackCNException("ERROR_UNKNOWN", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.intf_error).toString(), e)
            }finally {
                inputStream?.close()
                reader?.close()
                conn?.disconnect()
            }
        }

        /**
         * POSTs crashInfo as a JSON object; for example, mapOf("msg" to "boom") is sent as
         * {"msg":"boom"}. The reply is decrypted only for the debug log, and failures in the
         * request are logged and dropped, so the caller gets no signal either way.
         */
        fun uploadCrashInfo(crashInfo: Map<String, String>, token: String? = "") {
            var conn:HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream:OutputStream? = null
            var bufferedReader:BufferedReader? = null
            try {
                val urlStr ="https://api.service.example/api/upkeep/uploadCrash"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = Const.CONNECT_TIMEOUT
                conn.readTimeout = Const.READ_TIMEOUT
                conn.setRequestProperty("token", token)
                conn.setRequestProperty("language", BackCNConfigManager.INSTANCE.languageRegion)
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("accept", "application/json")
                conn.useCaches = false
                conn.doInput = true
                conn.doOutput = true
                conn.connect()
                outputStream = conn.outputStream
                val objectJson =  Gson().toJson(crashInfo)
                // toByteArray() encodes as UTF-8, which matches the charset in the Content-Type
                // header.
                outputStream.write(objectJson.toByteArray())
                outputStream.flush()
                // Asking for the input stream completes the POST and reads the status; an error
                // status makes it throw, and the catch then logs the failure.
                inputStream = conn.inputStream
                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder(256)
                var next = bufferedReader.readLine()
                while (next != null) {
                    sb.append(next)
                    next = bufferedReader.readLine()
                }
                if (sb.isNotEmpty()) {
                    val str = sb.toString()
                    Log.d("BackCN",
                        String.format("Upload crash info response : %s", Cryptor.decrypt(str)))
                }
            }catch (e: Exception){
                Log.e("BackCN",
                    String.format("Upload crash info error. Error : %s",
                        Utils.getExceptionString(e)))
            }finally {
                // The streams are closed before disconnect(), so the connection is released only
                // after its streams.
                inputStream?.close()
                bufferedReader?.close()
                outputStream?.close()
                conn?.disconnect()
            }
        }

        /**
         * Reports the device time zone under the given token and returns the user's UserInfo from
         * a SUCCESS reply. An empty body gives null, and reply codes and exceptions are mapped to
         * BackCNException the same way as in checkNodeFree.
         */
        @Throws(IOException::class)
        fun heartBeat(token: String): UserInfo? {
            Log.d("BackCN", String.format("Post token : %s.", "****"))
            var conn:HttpsURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream:OutputStream? = null
            var bufferedReader:BufferedReader? = null
            try {
                val urlStr ="https://api.service.example/api/user/userInfo"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = Const.CONNECT_TIMEOUT
                conn.readTimeout = Const.READ_TIMEOUT
                conn.setRequestProperty("token", token)
                conn.setRequestProperty("language", BackCNConfigManager.INSTANCE.languageRegion)
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("accept", "application/json")
                conn.useCaches = false
                conn.doInput = true
                conn.doOutput = true
                conn.connect()
                outputStream = conn.outputStream
                // The body is a one-key map, {"tzone": Utils.getTimeZone()}; the Any value type
                // lets Gson serialise whatever getTimeZone returns.
                val innerObjectMap = HashMap<String, Any>()
                // 时区
                innerObjectMap["tzone"] = Utils.getTimeZone()
                val objectJson =  Gson().toJson(innerObjectMap)
                outputStream.write(objectJson.toByteArray())
                outputStream.flush()
                inputStream = conn.inputStream
                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder(256)
                var next = bufferedReader.readLine()
                while (next != null) {
                    sb.append(next)
                    next = bufferedReader.readLine()
                }
                if (sb.isEmpty()) {
                    return null
                }
                var str = sb.toString()
                str = Cryptor.decrypt(str)
                Log.d("BackCN",
                    String.format("Post url %s. response : %s", "https://api.service.example/api/user/userInfo", str))
                val gson = Gson()
                val result: ResultVO<UserInfo> = gson.fromJson(str, object : TypeToken<ResultVO<UserInfo>>() {}.type)
                if(result.code != "SUCCESS"){
                    if(result.code == "USER_INVALID_TOKEN" || result.code == "USER_NOT_EXISTS"){
                        throw BackCNException(result.code, result.msg ?: "")
                    }
                    throw BackCNException("ERROR", result.msg ?: "")
                }
                // The cast to non-null UserInfo means a SUCCESS reply without data throws here,
                // and the catch turns that into ERROR_UNKNOWN instead of returning null.
                return result.data as UserInfo
            }catch (e: Exception){
                Log.e("BackCN",
                    String.format("Post user heartbeat error. Url : %s. Error : %s",
                        "https://api.service.example/api/user/userInfo",
                        e.stackTraceToString()))
                if(e is BackCNException){
                    throw e
                }
                // As in checkNodeFree, this check comes before the IOException branch, so a 404
                // becomes ERROR_UNKNOWN rather than ERROR_NETWORK.
                if(e is FileNotFoundException){
                    throw BackCNException("ERROR_UNKNOWN", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.intf_error).toString(), e)
                }
                if(e is IOException || e is SocketTimeoutException){
                    throw BackCNException("ERROR_NETWORK", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.network_error).toString())
                }
                throw BackCNException("ERROR_UNKNOWN", BackCNConfigManager.INSTANCE.application.resources.getText(R.string.intf_error).toString(), e)
            }finally {
                inputStream?.close()
                bufferedReader?.close()
                outputStream?.close()
                conn?.disconnect()
            }
        }

    }
}
