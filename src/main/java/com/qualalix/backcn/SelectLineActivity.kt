/*
 * Shows a list of selectable lines built from a remote node list. onCreate binds a RecyclerView to
 * a LineDataAdapter that starts with an empty list. Each onStart fetches the list over HTTPS on a
 * background thread, decrypts the body with Cryptor and parses it with Gson into node info. It
 * then maps each node to a SelectLineVO and passes the new list to the adapter on the UI thread.
 * An invalid or unknown user notifies the main activity and closes this screen, while other errors
 * show a toast.
 */
package com.qualalix.backcn

import android.util.Log
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.ui.adapter.LineDataAdapter
import com.qualalix.backcn.ui.adapter.LineSpacesItemDecoration
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.Cryptor
import com.qualalix.backcn.util.MessageUtil
import com.qualalix.backcn.vo.ResultVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class SelectLineActivity : AppCompatActivity() {
    /**
     * The adapter starts with this empty list. onStart builds its own local list and passes it
     * through refreshLineData instead of filling this one.
     */
    private var line: MutableList<SelectLineVO> = mutableListOf()
    private lateinit var adapter: LineDataAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_line)

        supportActionBar?.hide()
        findViewById<ImageView>(R.id.arrowLeftImgView).setOnClickListener{
            finish()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.selectLineRecyclerView)
        val linLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linLayoutManager
        // The adapter is lateinit. onCreate runs before onStart, so it is set before the
        // background task's refresh reads it.
        adapter = LineDataAdapter(line, this)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(LineSpacesItemDecoration(30))
    }

    override fun onStart() {
        super.onStart()
        Log.d("BackCN", "Select on start ...")
        doAsync {
            var con: HttpsURLConnection? = null
            var reader: BufferedReader? = null
            var inputStream: InputStream? = null
            // This shadows the field, so each onStart maps nodes into a fresh empty list.
            var line: MutableList<SelectLineVO> = mutableListOf()
            try {
                val url = "https://api.nodes.example/api/node/list?test=0"
                con = URL(url).openConnection() as HttpsURLConnection
                con.requestMethod = "GET"
                con.connectTimeout = Const.CONNECT_TIMEOUT
                con.readTimeout = Const.READ_TIMEOUT
                // The token and language region come from the shared config manager and are sent
                // as request headers.
                con.setRequestProperty("token", BackCNConfigManager.INSTANCE.token)
                con.setRequestProperty("language", BackCNConfigManager.INSTANCE.languageRegion)
                Log.d("BackCN", String.format("language %s", BackCNConfigManager.INSTANCE.languageRegion))
                inputStream = con.inputStream
                reader = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder(256)
                // readLine strips line endings, so the lines are joined with no separators and the
                // result is decrypted as one string.
                var inputLine = reader.readLine()
                while (inputLine != null) {
                    sb.append(inputLine)
                    inputLine = reader.readLine()
                }
                // An empty body skips decryption and parsing, so the adapter is refreshed with an
                // empty list.
                if (sb.isNotEmpty()) {
                    val resultStr = Cryptor.decrypt(sb.toString())
                    Log.d("BackCN", String.format("Node info : %s", resultStr))
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson can
                    // build the nested List of NodeInfo.
                    val resultType = object : TypeToken<ResultVO<List<ResultVO.NodeInfo>>>() {}.type
                    val result: ResultVO<List<ResultVO.NodeInfo>> = Gson().fromJson(resultStr, resultType)
                    if (result.code == "SUCCESS") {
                        if (result.data != null) {
                            for (node in result.data!!) {
                                // A missing IP or password becomes an empty string and a missing
                                // direct becomes "1". Only a free value equal to "1" marks the
                                // line as free; any other value, including null, does not.
                                val selectLineVo = SelectLineVO(node.nodeIp ?: "", node.nodePort, node.password ?: "", node.direct ?: "1")
                                selectLineVo.lineName = "${node.country}${node.city}"
                                selectLineVo.nationalFlag = node.nationalFlag
                                selectLineVo.method = node.encryptMode
                                selectLineVo.lineCostTime = "39"
                                selectLineVo.direct = node.direct ?: "1"
                                selectLineVo.isFree = node.free == "1"
                                line.add(selectLineVo)
                            }
                        }
                    } else if (result.code == "USER_INVALID_TOKEN" || result.code == "USER_NOT_EXISTS") {
                        // Session is no longer valid: notify the main screen and close this one
                        MessageUtil.sendMsg2MainActivity(this@SelectLineActivity,
                            Const.MSG_STATE_CHANGE_TO_LOGIN, "")
                        // The message to the main activity is sent from the background thread, and
                        // only finish is posted to the UI thread. The refresh at the end of the
                        // task still runs afterwards.
                        uiThread {
                            finish()
                        }
                    } else {
                        // Any other code shows the server message, or a generic interface error
                        // text when the message is null.
                        uiThread {
                            toast(result.msg ?: applicationContext.resources.getText(R.string.intf_error))
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e(
                    "BackCN", String.format(
                        "Query node info intf ioexception. Url : %s. Error : %s",
                        "https://api.nodes.example/api/node/list?test=0",
                        e.stackTraceToString()
                    )
                )
                uiThread {
                    toast(R.string.network_error)
                }
                // Returning here skips the final refresh, so after an IOException the list keeps
                // its earlier content.
                return@doAsync
            } catch (e: Throwable) {
                // This branch does not return, so the refresh below runs with any nodes mapped
                // before the failure.
                Log.e(
                    "BackCN", String.format(
                        "Query node info intf error. Url : %s. Error : %s",
                        "https://api.nodes.example/api/node/list?test=0",
                        e.stackTraceToString()
                    )
                )
                uiThread {
                    toast(R.string.network_error)
                }
            } finally {
                // Each resource is null-checked because the failure can happen before it is
                // assigned.
                inputStream?.close()
                reader?.close()
                con?.disconnect()
            }
            // This runs after success, after error codes and after non-IO failures, but not after
            // an IOException.
            uiThread {
                adapter.refreshLineData(line)
            }
        }
    }
}
