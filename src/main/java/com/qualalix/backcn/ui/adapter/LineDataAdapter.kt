/*
 * Shows a list of SelectLineVO lines in a RecyclerView and returns the line the user taps to the
 * hosting activity as its result. Binding fills each row with the line's name and cost, plus
 * hidden TextViews holding the node fields. It then starts a background TCP ping whose result
 * overwrites the cost text. A row click rebuilds a SelectLineVO from those views' text rather than
 * from the list, so what a row displays is what gets returned. The constructor's list is the
 * adapter's backing store and refreshLineData edits it in place.
 */
package com.qualalix.backcn.ui.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualalix.backcn.R
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.util.Tcping

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LineDataAdapter(
        val selectList: MutableList<SelectLineVO>,
        private val activity: Activity
) : RecyclerView.Adapter<LineDataAdapter.ViewHolder>() {

    /**
     * 清空原数据，然后加载新数据
     */
    fun refreshLineData(newLine: MutableList<SelectLineVO>) {
        selectList.clear()
        selectList.addAll(newLine)
        // Every row is rebound after the swap, so each visible row starts a new ping.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.select_line_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (selectList != null) {
            val vo = selectList.get(position)
            //根据线路耗时修改样式
            val costTime = vo.lineCostTime?.toInt()
            // Rows at 500 or more get the red dot and red text. For example, a cost of 620 shows
            // red, while 120 shows a blue dot with secondary text. A null cost throws here.
            if (costTime!! >= 500) {
                holder.dotButton.background = holder.lineItemView.context.resources.getDrawable(R.drawable.red_dot_shape_circle)
                holder.selectLineCostTimeTV.setTextColor(holder.lineItemView.context.resources.getColor(R.color.redTextColor))
            } else {
                holder.dotButton.background = holder.lineItemView.context.resources.getDrawable(R.drawable.blue_dot_shape_circle)
                holder.selectLineCostTimeTV.setTextColor(holder.lineItemView.context.resources.getColor(R.color.textSecondary))
            }
            holder.selectCurrentLineTV.text = vo.lineName
            // Shows the stored cost first, so 120 becomes "120ms", until the ping result below
            // replaces it.
            holder.selectLineCostTimeTV.text = java.lang.String.format("%sms", vo.lineCostTime)
            holder.nodeIp.text = vo.nodeIp
            // The click handler reads only these hidden views, so every field needed to rebuild
            // the line must be written here.
            holder.nodePort.text = vo.nodePort.toString()
            holder.nodePassword.text = vo.password
            holder.shadowsocksMethod.text = vo.method
            holder.isFree.text = vo.isFree.toString()
            holder.nationalFlag.text = vo.nationalFlag
            holder.direct.text = vo.direct

            // The TCP ping runs off the main thread so binding does not block scrolling. The row
            // remembers its line, so a ping that ends after the holder shows another line is dropped.
            holder.lineItemView.tag = vo
            doAsync {
                Log.d("BackCN", "Ping ${vo.nodeIp} Port ${vo.nodePort}")
                val ping = Tcping.ping(vo.nodeIp, vo.nodePort, 2000, 3)
                Log.d("BackCN", "Ping ${vo.nodeIp} Port ${vo.nodePort} Cost $ping")
                uiThread {
                    // Identity comparison, so an equal but different line object bound later still
                    // discards the stale result.
                    if (holder.lineItemView.tag === vo) {
                        holder.selectLineCostTimeTV.text = java.lang.String.format("%dms", ping)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = selectList.size

    /**
     * Inner so the click handler can reach the adapter's activity.
     */
    inner class ViewHolder(var lineItemView: View) : RecyclerView.ViewHolder(lineItemView) {
        val dotButton: Button = lineItemView.findViewById(R.id.dotButton)
        var selectCurrentLineTV: TextView = lineItemView.findViewById(R.id.selectCurrentLineTV)
        val selectLineCostTimeTV: TextView = lineItemView.findViewById(R.id.selectLineCostTimeTV)
        val relativeLayout: RelativeLayout = lineItemView.findViewById(R.id.selectLineRalativeLayout)

        //提供隐藏参数
        val nodeIp: TextView = lineItemView.findViewById(R.id.nodeIp)
        val nodePort: TextView = lineItemView.findViewById(R.id.nodePort)
        val nodePassword: TextView = lineItemView.findViewById(R.id.nodePassword)
        val direct: TextView = lineItemView.findViewById(R.id.direct)
        val shadowsocksMethod: TextView = lineItemView.findViewById(R.id.shadowsocksMethod)
        val isFree: TextView = lineItemView.findViewById(R.id.nodeFree)
        val nationalFlag: TextView = lineItemView.findViewById(R.id.nationalFlag)

        init {
            relativeLayout.setOnClickListener {
                // Reuses the activity's own launch intent as the result, carrying the rebuilt line
                // under "select_line_on".
                val intent = activity.intent
                // Port text was written from an integer during binding, so it parses back. The
                // cost field receives the displayed text with its ms suffix. isFree becomes true
                // only for text equal to "true", ignoring case.
                intent.putExtra("select_line_on", SelectLineVO(
                        nodeIp.text.toString(),
                        nodePort.text.toString().toInt(),
                        nodePassword.text.toString(),
                        direct.text.toString(),
                        selectCurrentLineTV.text.toString(),
                        selectLineCostTimeTV.text.toString(),
                        isFree.text.toString().toBoolean(),
                        shadowsocksMethod.text.toString(),
                        nationalFlag.text.toString())
                )
                // Finishing right after setting the result delivers it to the activity that
                // started this one for a result.
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }
}
