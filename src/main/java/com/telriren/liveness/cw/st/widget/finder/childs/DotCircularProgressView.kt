/*
 * Draws a ring of DOT_COUNT dots and animates how many of them are highlighted as progress
 * changes. setProgress hands the target to startAnimator, which cancels any running animation,
 * records the target in mCurrentProgress and runs a ValueAnimator from the old target to the new
 * one over DURATION milliseconds. Each animation frame stores the current value in
 * mAnimatorProgress and invalidates. onDraw then turns that value into a count of lit dots, and
 * lit dots shrink the farther they trail behind the leading dot.
 */
package com.telriren.liveness.cw.st.widget.finder.childs

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class DotCircularProgressView : View {

    /**
     * Animation length in milliseconds, used for every progress change however far apart the old
     * and new values are.
     */
    private val DURATION = 500
    private val mSelectedPaint = Paint()
    private val mPaint = Paint()
    /**
     * These colours carry no alpha byte, but onDraw sets each paint's alpha before every circle,
     * so only the RGB part matters here.
     */
    private val mColor = 0x979797
    private val mAlpha = 0x3f
    private val mSelectedColor = 0x979797
    private val mSelectedAlpha = 0xff
    private val mDotRadius = 6
    private val mSelectDotRadius = 10
    /**
     * Radius lost for each dot of distance behind the leading dot; going from 10 down to 6, the
     * taper reaches the normal radius 8 dots back.
     */
    private val mRadiusChangeRate = 0.5f
    /**
     * Last target passed to setProgress, used as the start value of the next animation.
     */
    private var mCurrentProgress = 0
    /**
     * Value of the running animation, read by onDraw; both progress fields are treated as percent,
     * since onDraw divides them by 100.
     */
    private var mAnimatorProgress = 0
    private val timeInterpolator: TimeInterpolator = LinearInterpolator()
    private var animator: ValueAnimator? = null

    constructor(context: Context?) : super(context) { init() }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init() }

    private fun init() {
        mSelectedPaint.color = mSelectedColor
        mSelectedPaint.isAntiAlias = true
        mSelectedPaint.style = Paint.Style.FILL

        mPaint.color = mColor
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
    }

    /**
     * The optional listener is told when the animation for this call ends.
     */
    @JvmOverloads
    fun setProgress(progress: Int, progressAnimatorListener: OnProgressAnimatorListener? = null) {
        startAnimator(progress, progressAnimatorListener)
    }

    private fun startAnimator(progress: Int, progressAnimatorListener: OnProgressAnimatorListener?) {
        // Cancelling stops the old update listener from writing mAnimatorProgress; Android also
        // ends a cancelled animator, so the earlier call's listener still receives onAnimatorEnd.
        if (animator != null && animator!!.isRunning) {
            animator!!.cancel()
        }
        animator = ValueAnimator.ofInt(mCurrentProgress, progress).setDuration(DURATION.toLong())
        // The target is stored before the animation runs, so a later call animates from this
        // target even if the current animation had not reached it.
        mCurrentProgress = progress
        animator?.interpolator = timeInterpolator
        animator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                progressAnimatorListener?.onAnimatorEnd()
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator?.addUpdateListener { animation ->
            mAnimatorProgress = animation.animatedValue as Int
            invalidate()
        }
        animator?.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint.alpha = 255
        mSelectedPaint.alpha = 255
        // Converts percent to a dot count with truncation: progress 50 gives 50 / 100 * 90 = 45
        // dots, while progress 1 gives 0.9, which truncates to 0 and lights nothing.
        val animatedDots = (mAnimatorProgress.toDouble() / 100 * DOT_COUNT).toInt()
        val currentDots = (mCurrentProgress.toDouble() / 100 * DOT_COUNT).toInt()
        // The ring radius leaves room for the largest dot; in a 200 by 200 view it is (200 - 20) /
        // 2 = 90.
        val radius = ((Math.min(width.toDouble(), height.toDouble()) - mSelectDotRadius * 2) / 2).toInt()
        val center = Point(width / 2, height / 2)
        // Dots are 4 degrees apart, and subtracting 90 below puts dot 0 at the top; because y
        // grows downward, the dots step clockwise.
        val angleStep = 360 / DOT_COUNT
        for (i in 0 until DOT_COUNT) {
            val x = (center.x + radius * Math.cos((i * angleStep - 90) * Math.PI / 180)).toInt()
            val y = (center.y + radius * Math.sin((i * angleStep - 90) * Math.PI / 180)).toInt()
            if (0 != animatedDots) {
                // For a full circle every index is below DOT_COUNT, so all dots pass the test and
                // draw highlighted at the normal radius.
                if (DOT_COUNT == animatedDots) {
                    if (i <= animatedDots) {
                        mSelectedPaint.alpha = mSelectedAlpha
                        canvas.drawCircle(x.toFloat(), y.toFloat(), mDotRadius.toFloat(), mSelectedPaint)
                    } else {
                        mPaint.alpha = mAlpha
                        canvas.drawCircle(x.toFloat(), y.toFloat(), mDotRadius.toFloat(), mPaint)
                    }
                } else {
                    if (i < animatedDots) {
                        // 已选中的点离当前进度越远，半径越小，最小为普通点半径
                        var r = mSelectDotRadius - (animatedDots - i) * mRadiusChangeRate
                        if (r <= mDotRadius) {
                            r = mDotRadius.toFloat()
                        }
                        mSelectedPaint.alpha = mSelectedAlpha
                        canvas.drawCircle(x.toFloat(), y.toFloat(), r, mSelectedPaint)
                    } else if (i == animatedDots) {
                        mSelectedPaint.alpha = mSelectedAlpha
                        canvas.drawCircle(x.toFloat(), y.toFloat(), mSelectDotRadius.toFloat(), mSelectedPaint)
                    } else {
                        mPaint.alpha = mAlpha
                        canvas.drawCircle(x.toFloat(), y.toFloat(), mDotRadius.toFloat(), mPaint)
                    }
                }
            } else {
                // With zero dots lit, the whole ring draws faint.
                mPaint.alpha = mAlpha
                canvas.drawCircle(x.toFloat(), y.toFloat(), mDotRadius.toFloat(), mPaint)
            }
        }
    }

    interface OnProgressAnimatorListener {
        fun onAnimatorEnd()
    }

    companion object {
        private const val DOT_COUNT = 90
        private const val TRANSITION_DOT_COUNT = 5
    }
}
