/*
 * Downloads an APK over HTTPS from the URL given to setDownloadUrl into a save directory, then
 * passes the finished file to a caller-supplied install callback. downloadAPK runs the transfer on
 * an IO coroutine, streaming 1 KB chunks to a file named after the URL's last path segment. It
 * reports percent progress on the main thread. Setting cancel from another thread stops the loop
 * between chunks, and a cancelled or failed download never reaches install.
 */
package com.qualalix.backcn.update

import android.content.Context
import android.os.Build
import android.util.Log
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.util.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateManager(val ctx: Context) {
    /**
     * Checked once per chunk; true ends the loop without marking success.
     */
    var cancel = false
    private var downloadUrl: String? = ""

    fun setDownloadUrl(du: String?) {
        downloadUrl = du
    }

    fun downloadAPK(savePath: String, updateProgress: (Int) -> Unit, install: (File) -> Unit) {
        Log.d("BackCN", String.format("Save path : %s", savePath))

        GlobalScope.launch(Dispatchers.IO) {
            val fileName = downloadUrl?.substringAfterLast("/")

            val apkFile = File(savePath, fileName)
            var con: HttpsURLConnection? = null
            var input: InputStream? = null
            var output: FileOutputStream? = null
            var success = false

            try {
                val url = URL(downloadUrl)
                con = url.openConnection() as HttpsURLConnection

                con.connectTimeout = Const.CONNECT_TIMEOUT
                con.readTimeout = Const.READ_TIMEOUT
                con.useCaches = false
                con.doInput = true
                con.connect()

                // contentLengthLong exists only from API 24, so older versions fall back to the
                // int length.
                val length = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    con.contentLengthLong
                } else {
                    con.contentLength.toLong()
                }
                input = con.inputStream

                // Check save path
                val file = File(savePath)
                if (!file.exists()) {
                    file.mkdir()
                }
                // Deletes an earlier file with the same name so no stale copy remains before
                // writing.
                file.listFiles().forEach {
                    Log.i("BackCN", "File name " + it.name)
                    if (it.name == fileName) {
                        Log.i("BackCN", "Delete name " + it.name + " delete " + it.delete())
                    }
                }

                Log.i("BackCN", "Apk file " + apkFile.absolutePath)
                output = FileOutputStream(apkFile)
                val buffer = ByteArray(1024)
                var recv = 0
                while (!cancel) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream, and clamping it to 0 keeps recv from
                    // dropping.
                    recv += maxOf(read, 0)
                    // For example, 512 bytes received of 2048 gives 25. Progress is posted before
                    // the end check, so the final value is reported too.
                    val pro = ((recv / length.toFloat()) * 100).toInt()

                    withContext(Dispatchers.Main) {
                        updateProgress(pro)
                    }

                    // End of stream is the only path that sets success.
                    if (read <= 0) {
                        output.flush()
                        success = true
                        break
                    }
                    output.write(buffer, 0, read)
                }
            } catch (e: Exception) {
                Log.e("BackCN", String.format("Download apk error : %s", Utils.getExceptionString(e)))
            } finally {
                input?.close()
                output?.close()
                con?.disconnect()
            }

            // Install runs on the main thread only after a complete download.
            if (success && apkFile.exists()) {
                withContext(Dispatchers.Main) {
                    install(apkFile)
                }
            }
        }
    }
}
