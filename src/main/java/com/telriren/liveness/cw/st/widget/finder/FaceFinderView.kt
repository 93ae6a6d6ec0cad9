/*
 * Builds a layered face-detection screen in code, with no layout XML: a camera preview inset from
 * the edges, then a posting view, a result image and a hollowed-out overlay aligned to that
 * preview, and a progress ring and verify view that fill the whole layout. Callers start the
 * camera with startCamera and report progress with setProgress while detection runs. verifying
 * then freezes a snapshot of the preview and shows the verify view. Every constructor calls
 * createView, so the public methods can use !! on the child fields.
 */
package com.telriren.liveness.cw.st.widget.finder

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.telriren.liveness.cw.R
import com.telriren.liveness.cw.st.widget.camera.SenseCamera
import com.telriren.liveness.cw.st.widget.camera.SenseCameraPreview
import com.telriren.liveness.cw.st.widget.finder.childs.DotCircularProgressView
import com.telriren.liveness.cw.st.widget.finder.childs.HollowedOutDetectingView
import com.telriren.liveness.cw.st.widget.finder.childs.PostingView
import com.telriren.liveness.cw.st.widget.finder.childs.VerifyView
import java.io.IOException

class FaceFinderView : ConstraintLayout {

    /**
     * Each child field is null only until createView assigns it, which happens during
     * construction.
     */
    private var mSenseCameraPreview: SenseCameraPreview? = null
    private var mHollowedOutDetectingView : HollowedOutDetectingView? = null
    private var mDotCircularProgressView : DotCircularProgressView? = null
    private var mPostingView : PostingView? = null
    private var mResultPreview  : ImageView? = null
    private var mVerifyView : VerifyView? = null

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    /**
     * Children are added in drawing order, so each later view sits on top of the earlier ones:
     * preview, posting view, result image, overlay, progress ring, then verify view on top. The
     * preview's id must be set before the siblings use it as a constraint anchor.
     */
    private fun createView() {

        mSenseCameraPreview = SenseCameraPreview(context)
        mSenseCameraPreview!!.id = R.id.senseCameraPreview

        // A size of 0 with all four edges pinned to the parent means match-constraints, so the
        // preview fills the parent minus its margins.
        var params = ConstraintLayout.LayoutParams(0, 0)
        params.leftToLeft = ConstraintSet.PARENT_ID
        params.topToTop = ConstraintSet.PARENT_ID
        params.rightToRight = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID

        // With a density of 2.0 this gives 52 px; with 3.0 it gives 78 px.
        val margin = dpToPx(context, 26.0F)
        params.setMargins(margin, margin, margin, margin)

        this.addView(mSenseCameraPreview, params)

        /* 创建一个帖子显示的LAYOUT */

        mPostingView = PostingView(context);
        mPostingView!!.id = R.id.postingView

        // Padding, not margin, insets this view's content, while its bounds stay on the preview's
        // edges.
        mPostingView!!.setPadding(margin, margin, margin, margin)
        params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        params.leftToLeft = R.id.senseCameraPreview
        params.topToTop = R.id.senseCameraPreview
        params.rightToRight = R.id.senseCameraPreview
        params.bottomToBottom = R.id.senseCameraPreview
        this.addView(mPostingView, params)

        mResultPreview = ImageView(context);
        mResultPreview!!.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
        mResultPreview!!.id = R.id.resultPreview;
        mResultPreview!!.scaleType = ImageView.ScaleType.CENTER_CROP;

        params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        params.leftToLeft = R.id.senseCameraPreview
        params.topToTop = R.id.senseCameraPreview
        params.rightToRight = R.id.senseCameraPreview
        params.bottomToBottom = R.id.senseCameraPreview
        // The result image also gets margins, unlike the posting view and the overlay, which are
        // inset by padding.
        params.setMargins(margin , margin, margin, margin)
        addView(mResultPreview, params);
        // The result image stays hidden until verifying() puts a snapshot in it.
        mResultPreview!!.visibility = View.GONE;

        mHollowedOutDetectingView = HollowedOutDetectingView(context);
        mHollowedOutDetectingView!!.id = R.id.hollowedOutDetectingView
        mHollowedOutDetectingView!!.setPadding(margin, margin, margin, margin)
        params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        params.leftToLeft = R.id.senseCameraPreview
        params.topToTop = R.id.senseCameraPreview
        params.rightToRight = R.id.senseCameraPreview
        params.bottomToBottom = R.id.senseCameraPreview
        addView(mHollowedOutDetectingView, params);
        // This resource color is the starting overlay background; changeColor replaces it.
        mHollowedOutDetectingView!!.setBackgroundColor(resources.getColor(R.color.background));

        mDotCircularProgressView = DotCircularProgressView(context);
        mDotCircularProgressView!!.id = R.id.dotCircularProgressView
        // The progress ring fills the whole parent with no margin, so it is not inset like the
        // preview.
        params = ConstraintLayout.LayoutParams(0, 0)
        params.leftToLeft = ConstraintSet.PARENT_ID
        params.topToTop = ConstraintSet.PARENT_ID
        params.rightToRight = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID

        addView(mDotCircularProgressView, params)

        mVerifyView = VerifyView(context)
        mVerifyView!!.id = R.id.verifyView
        params = ConstraintLayout.LayoutParams(0, 0)
        params.leftToLeft = ConstraintSet.PARENT_ID
        params.topToTop = ConstraintSet.PARENT_ID
        params.rightToRight = ConstraintSet.PARENT_ID
        params.bottomToBottom = ConstraintSet.PARENT_ID

        var padding = dpToPx(context, 8.0F);
        mVerifyView!!.setPadding(padding,padding, padding , padding)

        addView(mVerifyView, params) ;
        // The verify view stays hidden until verifying() shows it.
        mVerifyView!!.visibility = View.GONE
    }

    fun changeColor(color:Int) {
        mHollowedOutDetectingView!!.setBackgroundColor(color);
    }

    fun changeBorderColor(color:Int) {
        mHollowedOutDetectingView!!.setBorderColor(color);
    }

    companion object{
        /**
         * The Int conversion truncates toward zero, so 26 dp at a density of 1.5 gives 39 px, and
         * 0.5 dp at 1.0 gives 0.
         */
        fun dpToPx(context: Context, dp: Float): Int {
            val density = context.resources.displayMetrics.density
            return (dp * density).toInt()
        }
    }

    /**
     * Same as the two-argument form with no animation listener.
     */
    fun setProgress(progress:Int){
        setProgress(progress, null)
    }

    fun setProgress(progress:Int, progressAnimatorListener: DotCircularProgressView.OnProgressAnimatorListener?){
        // The ring is made visible on every call, which undoes the hiding done by hideProgressView
        // or verifying.
        mDotCircularProgressView!!.setVisibility(View.VISIBLE);
        mDotCircularProgressView!!.setProgress(progress, progressAnimatorListener);
    }

    fun verifying(){
        // A frame taken from the preview is shown over the live camera, so the face appears frozen
        // while verification runs. INVISIBLE keeps the ring's layout space.
        val bitmap = mSenseCameraPreview!!.getCameraDrawingCache(true);
        mResultPreview!!.setImageBitmap(bitmap);
        mResultPreview!!.visibility = View.VISIBLE;
        mDotCircularProgressView!!.setVisibility(View.INVISIBLE);
        mVerifyView!!.visibility = View.VISIBLE;
    }
   /**
    * Passes straight through to the preview, so any IOException from starting the camera reaches
    * the caller.
    */
   @Throws(IOException::class)
    fun  startCamera( senseCamera: SenseCamera?) {
        mSenseCameraPreview!!.start(senseCamera)
    }

    /**
     * The overlay's cut-out rect is in view coordinates; the preview converts it into
     * camera-preview coordinates.
     */
    fun getHollowedOutRect() : Rect{
        val preview = mSenseCameraPreview!!
        val rect = mHollowedOutDetectingView!!.getHollowedOutRect();
       return  preview.convertViewRectToCameraPreview(rect);
    }

    /**
     * Expects one of View's visibility constants, such as View.GONE.
     */
    fun setPostingViewVisibility(visibility:Int){
        mPostingView!!.visibility = visibility
    }

    fun hideProgressView(){
        mDotCircularProgressView!!.setVisibility(View.INVISIBLE);
    }
}
