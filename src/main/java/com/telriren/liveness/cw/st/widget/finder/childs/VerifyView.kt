/*
 * Draws a spinning loading ring. Each onDraw paints two gradient-faded arcs in a centred square,
 * turned 20 degrees further than the last frame. It then schedules its own next invalidate. The
 * shaders are rebuilt from the paint's current color every frame.
 */
package com.telriren.liveness.cw.st.widget.finder.childs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.Handler
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.View

class VerifyView : View {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val PAINT_STROKE_WIDTH = 20
    private val SPEED = 20

    private var mSweepGradient: SweepGradient? = null
    private var mSweepGradientPaint: Paint? = null
    private var mCircleRect: RectF? = null

    /**
     * Holds the current rotation in degrees, not a speed: each frame adds SPEED and wraps at 360,
     * giving 40, 60, ... 340, 0, 20.
     */
    private var mSpeed: Int = SPEED
    /**
     * Handler() binds to the looper of the thread that constructs the view, and the redraw
     * runnable runs there.
     */
    private val handler = Handler()
    private val mInvalidate = Runnable { invalidate() }

    init {
        init()
    }

    private fun init() {
        mCircleRect = RectF()
        mSweepGradientPaint = Paint()
        mSweepGradientPaint!!.style = Paint.Style.STROKE
        mSweepGradientPaint!!.isAntiAlias = true
        mSweepGradientPaint!!.strokeCap = Paint.Cap.ROUND
        mSweepGradientPaint!!.strokeWidth = PAINT_STROKE_WIDTH.toFloat()
        mSweepGradientPaint!!.color = Color.parseColor("#12B455")
    }

    private fun getSweepGradient(): SweepGradient {
        if (mSweepGradient == null) {
            val width = Math.min(this.width.toDouble(), this.height.toDouble())
            val px = (width - paddingLeft - paddingRight) / 2
            val py = (width - paddingTop - paddingBottom) / 2
            val colors = intArrayOf(0x00000000, 0xFF000000.toInt())
            val positions = floatArrayOf(0f, 0.1f)
            mSweepGradient = SweepGradient(px.toFloat(), py.toFloat(), colors, positions)
        }
        return mSweepGradient!!
    }

    /**
     * 设置mask 进度条 样式
     *
     * @param color
     */
    fun setMaskPathColor(@ColorInt color: Int) {
        // Only the paint color is stored; onDraw builds both shaders from it, so the new color
        // shows from the next frame.
        mSweepGradientPaint!!.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Finds the largest square inside the padding, less one stroke width per side so the
        // stroke is not clipped; e.g. a 300x400 view with no padding gives min(260, 360) = 260,
        // left 20 and top 70, so the rect is 20,70,280,330.
        val width = Math.min(width - paddingLeft - paddingRight - 2 * PAINT_STROKE_WIDTH,
                height - paddingTop - paddingBottom - 2 * PAINT_STROKE_WIDTH)

        val left = (this.width - width) / 2
        val top = (this.height - width) / 2

        val r = left + width
        val b = top + width

        mCircleRect!!.set(left.toFloat(), top.toFloat(), r.toFloat(), b.toFloat())

        val startAngle = 10f
        val sweepAngle = 100f
        canvas.save()
        mSpeed = (mSpeed + SPEED) % 360
        canvas.rotate(mSpeed.toFloat(), mCircleRect!!.centerX(), mCircleRect!!.centerY())
        // The ramp goes from transparent at 10/360 to full color at 100/360, so the arc from 10 to
        // 110 degrees fades in along its length.
        mSweepGradientPaint!!.shader = SweepGradient(
                mCircleRect!!.centerX(),
                mCircleRect!!.centerY(),
                intArrayOf(0x00000000, mSweepGradientPaint!!.color),
                floatArrayOf(startAngle / (360), sweepAngle / (360))
        )
        canvas.drawArc(mCircleRect!!, startAngle, sweepAngle, false, mSweepGradientPaint!!)
        // The second ramp starts at 190/360 and is opaque from 280/360 on, while this arc spans 10
        // to 290 degrees.
        mSweepGradientPaint!!.shader = SweepGradient(
                mCircleRect!!.centerX(),
                mCircleRect!!.centerY(),
                intArrayOf(0x00000000, mSweepGradientPaint!!.color),
                floatArrayOf((startAngle + 180) / (360), (sweepAngle + 180) / (360))
        )
        canvas.drawArc(mCircleRect!!, startAngle, sweepAngle + 180, false, mSweepGradientPaint!!)
        canvas.restore()
        // Integer delay 400000 / 3600 = 111 ms. Each draw replaces the pending redraw with the next,
        // so the view keeps animating while it is drawn and extra invalidates start no second chain.
        handler.removeCallbacks(mInvalidate)
        handler.postDelayed(mInvalidate, (20 * 1000 * SPEED / 3600).toLong())
    }
}
