package com.qualalix.backcn

import android.app.Activity
import android.widget.TextView
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.util.BackCNConfigManager

// Lines of the stand-in server's data: one free, one paid, and one whose server does not answer.
fun freeLine() = SelectLineVO("127.0.0.1", 18388, "free-line-pass", "1", "日本东京", isFree = true)

fun paidLine() = SelectLineVO("127.0.0.1", 18389, "paid-line-pass", "0", "美国洛杉矶", isFree = false)

/**
 * Tests expect nothing to answer on this port, so starting the VPN on this line fails.
 */
fun deadLine() = SelectLineVO("127.0.0.1", 18399, "dead-line-pass", "1", "无响应", isFree = true)

/**
 * The line as choosing it stores it: in the app's store and in the VPN process's.
 */
fun storeLine(line: SelectLineVO) {
    BackCNConfigManager.INSTANCE.addSelectLineActivity(line)
    BackCNConfigManager.INSTANCE.addSelectLineService(line)
}

/**
 * Throws when the id is missing from this activity or is not a TextView.
 */
fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
