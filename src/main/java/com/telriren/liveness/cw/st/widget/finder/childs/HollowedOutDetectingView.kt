/*
 * Covers the view with a background colour everywhere except a centred circle, outlines that
 * circle, and exposes a square inside it for checking where a face sits. Each onDraw rebuilds the
 * geometry through buildPath, which fills mBoundingRectangle and hollowedOutRect and adds the
 * circle to mPath. onDraw then clips that circle out, fills the rest and draws the border. As a
 * result, hollowedOutRect holds values only after the first draw and is updated in place on each
 * later one.
 */
package com.telriren.liveness.cw.st.widget.finder.childs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.View

/**
 * 1.将画布中心圆形区域以外的部分填充为背景色；
 * 2.画布中心的圆形区域作为可视区域，即用户脸能出现的区域；
 * 3.根据圆的半径计算一个居中的方形区域作为空洞；
 * 4.给出该空洞的坐标，用来评估用户脸是否出现在开口范围内。
 */
class HollowedOutDetectingView : View {

    /**
     * The stroke is centred on the circle's edge and its inner half falls inside the clipped-out
     * hole, so only about 10 px of border shows.
     */
    private val PAINT_STROKE_WIDTH = 20
    private var mPath: Path? = null
    private var mPaint: Paint? = null
    @ColorInt
    private var mBackgroundColor = Color.RED
    private val hollowedOutRect = Rect()
    private val mBoundingRectangle = Rect()

    constructor(context: Context?) : super(context) { init() }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init() }

    private fun init() {
        mPaint = Paint().also {
            it.style = Paint.Style.STROKE
            it.color = Color.TRANSPARENT
            it.isAntiAlias = true
            it.strokeWidth = PAINT_STROKE_WIDTH.toFloat()
        }
        mPath = Path()
        // This overrides the RED initializer; with both colours transparent, nothing shows until
        // setBackgroundColor and setBorderColor are called.
        mBackgroundColor = Color.TRANSPARENT
    }

    /**
     * Overrides View's method, so the colour fills only the area around the hole and the view's
     * own background is left unset.
     */
    override fun setBackgroundColor(@ColorInt color: Int) {
        mBackgroundColor = color
        invalidate()
    }

    fun setBorderColor(@ColorInt color: Int) {
        mPaint!!.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // addCircle appends, so the path is emptied first to keep circles from earlier frames out
        // of the clip.
        mPath!!.reset()
        buildPath(mPath!!, width, height)
        // Below KITKAT no clip is applied, and the whole canvas, hole included, is filled.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> canvas.clipOutPath(mPath!!)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> canvas.clipPath(mPath!!, Region.Op.DIFFERENCE)
        }
        canvas.drawColor(mBackgroundColor)
        var x = mBoundingRectangle.centerX().toFloat()
        var y = mBoundingRectangle.centerY().toFloat()
        var r = (mBoundingRectangle.width() / 2).toFloat()
        canvas.drawCircle(x, y, r, mPaint!!)
        canvas.restore()
    }

    /**
     * Returns the live instance that buildPath rewrites, not a copy.
     */
    fun getHollowedOutRect() : Rect {
        return hollowedOutRect
    }

    private fun buildPath(path: Path, width: Int, height: Int) {
        val viewMaxSize = Math.min(width.toDouble() - paddingLeft - paddingRight, height.toDouble() - paddingTop - paddingBottom).toInt()
        // The square's size comes from the padded area, but it is centred in the full view.
        mBoundingRectangle.set((width - viewMaxSize) / 2,
            (height - viewMaxSize) / 2,
            (width - viewMaxSize) / 2 + viewMaxSize,
            (height - viewMaxSize) / 2 + viewMaxSize)
        // The square's half-side is 1.2 times the circle radius divided by root 2, computed with
        // integer maths: width 300 gives 150 * 150 / 2 = 11250, whose root is 106.07, and 1.2
        // times that truncates to 127.
        val r = (1.2 * Math.sqrt((mBoundingRectangle.width() / 2 * (mBoundingRectangle.width() / 2) / 2).toDouble())).toInt()
        hollowedOutRect.set(mBoundingRectangle.centerX() - r,
            mBoundingRectangle.centerY() - r,
            mBoundingRectangle.centerX() + r,
            mBoundingRectangle.centerY() + r)
        path.addCircle(hollowedOutRect.centerX().toFloat(), hollowedOutRect.centerY().toFloat(), (viewMaxSize / 2).toFloat(), Path.Direction.CCW)
    }
}
