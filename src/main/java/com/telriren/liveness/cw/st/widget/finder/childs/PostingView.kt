/*
 * Draws a thin grey outline of an upright oval centred in the view. The oval's rectangle is
 * computed once, on the first onDraw, from the view size at that moment and cached in mOvalRect.
 * Later changes to size or padding therefore do not move it.
 */
package com.telriren.liveness.cw.st.widget.finder.childs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class PostingView : View {

    private val PAINT_WIDTH = 4
    private var mPaint: Paint? = null
    private var mOvalRect: RectF? = null

    constructor(context: Context?) : super(context) { init() }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init() }

    private fun init() {
        mPaint = Paint().also {
            it.style = Paint.Style.STROKE
            it.isAntiAlias = true
            it.strokeWidth = PAINT_WIDTH.toFloat()
            it.color = Color.parseColor("#ababab")
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mOvalRect == null) {
            // Largest centred square that fits inside the padding with room for the stroke on each
            // side.
            val ovalMaxSize =
                Math.min(width.toDouble() - paddingLeft - paddingRight - 2 * PAINT_WIDTH, height.toDouble() - paddingTop - paddingBottom - 2 * PAINT_WIDTH).toInt()
            val ovalL = (width - ovalMaxSize) / 2
            val ovalT = (height - ovalMaxSize) / 2
            mOvalRect = RectF(ovalL.toFloat(), ovalT.toFloat(), (ovalL + ovalMaxSize).toFloat(), (ovalT + ovalMaxSize).toFloat())
            // 将居中的正方形收缩为竖向的椭圆区域
            mOvalRect!!.apply {
                // The shrink factors apply to that square: a side of 220 becomes an oval 140 wide
                // and 180 tall around the same centre.
                val width = width() * 0.6363636f
                val height = height() * 0.8181818f
                val mOvalL = centerX() - width / 2
                val mOvalT = centerY() - height / 2
                val mOvalR = centerX() + width / 2
                val mOvalB = centerY() + height / 2
                mOvalRect!!.set(mOvalL, mOvalT, mOvalR, mOvalB)
            }
        }
        canvas.drawOval(mOvalRect!!, mPaint!!)
    }
}
