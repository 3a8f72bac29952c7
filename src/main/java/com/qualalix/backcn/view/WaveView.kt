/*
 * Draws expanding, fading concentric circles centred in the view as a ripple. Each ring lives in
 * two parallel string lists, one for alpha and one for width, which share an index. Every draw
 * paints all rings and, once started, grows and fades them. It adds a ring when the newest reaches
 * a threshold, drops the oldest at the cap, and schedules the next redraw. stop() freezes the
 * rings but keeps redrawing them.
 */
package com.qualalix.backcn.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaveView : View {
    // 波纹的最大宽度
    private val maxWidth = 240 + 120

    // 同时存在的波纹的最大数量
    private var maxCount = 10

    // 刚开始的波纹大小
    private var startWidth = "0"

    // 波纹变化速度，单位毫秒，刷新频率,数值越大，速度越慢，为0是随绘制进行
    private var waveSpeed = 20L

    // 透明值集合
    private val alphaList = mutableListOf<String>()

    // 放大值集合
    private val startWidthList = mutableListOf<String>()

    // 波纹的颜色
    private lateinit var paint: Paint

    // 波纹是否开始
    var isStarting = false
        private set

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init()
    }

    private fun init() {
        paint = Paint()
        paint.color = Color.argb(0x99, 0x52, 0x56, 0xa0)
        alphaList.add("153")
        // Seeds one ring so the lists are never empty when onDraw reads the last entry.
        startWidthList.add(startWidth)
    }

    /**
     * 设置同时存在的波纹的最大数量
     * @param maxCount  波纹的最大数量
     */
    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
    }

    /**
     * 设置刚开始的波纹大小
     * @param startWidth  刚开始的波纹大小
     */
    fun setStartWidth(startWidth: String) {
        // Applies only to rings added later; the seeded ring already uses the old value.
        this.startWidth = startWidth
    }

    /**
     * 设置波纹变化速度
     * @param waveSpeed  刷新间隔，单位毫秒
     */
    fun setWaveSpeed(waveSpeed: Long) {
        this.waveSpeed = waveSpeed
    }

    /**
     * 设置波纹的颜色
     * @param alpha  透明度
     * @param red    红颜色
     * @param green  绿颜色
     * @param blue   蓝颜色
     */
    fun setWaveColor(alpha: Int, red: Int, green: Int, blue: Int) {
        // The alpha passed here is replaced per ring in onDraw, so only the colour channels
        // persist.
        paint.color = Color.argb(alpha, red, green, blue)
        invalidate()
    }


    override fun onDraw(canvas: Canvas?) {
        try {
            super.onDraw(canvas)
            // 将画布背景设置为透明
            setBackgroundColor(Color.TRANSPARENT)

            // 透明值集合的长度
            val len: Int = alphaList.size
            // 临时的放大值
            var strWidth: Int
            // 临时的透明值
            var alpha: Int

            // 画出每个圆，实现波纹扩散
            for (i in 0 until len) {
                // 获得透明度
                alpha = alphaList[i].toInt()
                // 获得波纹的起始宽度
                strWidth = startWidthList[i].toInt()
                paint.alpha = alpha
                // The radius is width plus 50, so a new ring starts at radius 50.
                canvas!!.drawCircle(
                    (width / 2).toFloat(),
                    (height / 2).toFloat(),
                    (strWidth + 50).toFloat(),
                    paint
                )
                if (isStarting) {
                    // 如果波纹开始，才设置透明度，放大值递增，实现半径越往外，波纹越透明
                    if (alpha > 0 && strWidth < maxWidth) {
                        // Each frame a ring loses 1 alpha and gains 2 width, so a ring from 153
                        // and 0 reaches width 360 after 180 frames.
                        alphaList[i] = "" + ((alpha - 1).toString())
                        startWidthList[i] = "" + ((strWidth+2).toString())
                    }
                }
            }

            if (isStarting) {
                // This is an exact match against 120, so from width 0 a new ring appears every 60
                // frames. A start width that steps of 2 never hit adds no more rings.
                if (startWidthList[startWidthList.size - 1].toInt() == maxWidth / 3) {
                    // 波纹开始后，按一定条件继续添加波纹
                    alphaList.add("153")
                    startWidthList.add(startWidth)
                }
            }

            // Once the count reaches maxCount, the oldest ring is dropped.
            if (isStarting && startWidthList.size >= maxCount) {
                // 超过 maxCount 波纹消失
                startWidthList.removeAt(0)
                alphaList.removeAt(0)
            }

            if (waveSpeed > 0) {
                // The delay runs off the main thread, then invalidate runs on Main; 20 ms gives
                // about 50 frames per second.
                GlobalScope.launch(Dispatchers.IO) {
                    Thread.sleep(waveSpeed)
                    withContext(Dispatchers.Main) {
                        invalidate()
                    }
                }
            } else {
                invalidate()
            }
        }catch (e: Throwable) {}
    }

    /**
     * 开始波纹
     */
    fun start() {
        isStarting = true
        visibility = VISIBLE

    }

    /**
     * 停止
     */
    fun stop() {
        isStarting = false
        visibility = INVISIBLE
    }
}
