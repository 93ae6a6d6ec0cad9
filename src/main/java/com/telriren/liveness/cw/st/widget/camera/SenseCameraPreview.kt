/*
 * Hosts a TextureView that fills the layout and starts the given SenseCamera on its texture. start
 * usually runs before the texture exists, so onSurfaceTextureAvailable starts the camera again
 * with the new surface. The class can also copy the frame currently shown, mirrored if asked, and
 * map a rectangle from the parent's coordinates into the upright camera frame.
 */
package com.telriren.liveness.cw.st.widget.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.widget.FrameLayout

/**
 * Shows a SenseCamera's preview on a TextureView.
 */
class SenseCameraPreview(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    private val textureView = TextureView(context)
    private var senseCamera: SenseCamera? = null

    init {
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun start(camera: SenseCamera?) {
        senseCamera = camera
        camera?.start(textureView.surfaceTexture)
    }

    /**
     * The frame on screen now, mirrored as the user sees a front camera when mirror is true.
     */
    fun getCameraDrawingCache(mirror: Boolean): Bitmap? {
        val bitmap = textureView.bitmap ?: return null
        if (!mirror) {
            return bitmap
        }
        // preScale(-1, 1) flips left and right. createBitmap applies the matrix and returns a new
        // bitmap of the same size.
        val matrix = Matrix().apply { preScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * A rect in the parent's coordinates (the finder's overlays fill the parent) as a rect in the
     * upright camera frame: the preview fills this view, and a portrait view shows the landscape
     * frame turned upright.
     */
    fun convertViewRectToCameraPreview(rect: Rect): Rect {
        val size = senseCamera?.previewSize ?: SenseCamera.DEFAULT_PREVIEW_SIZE
        // Before layout the size is zero, so the rect comes back unchanged instead of being
        // divided by zero.
        if (width == 0 || height == 0) {
            return Rect(rect)
        }
        // A square view counts as landscape.
        val portrait = height > width
        val frameWidth = if (portrait) minOf(size.width, size.height) else maxOf(size.width, size.height)
        val frameHeight = if (portrait) maxOf(size.width, size.height) else minOf(size.width, size.height)
        // Example: a 548 x 748 view at (26, 26) with a 640 x 480 preview size gives a 480 x 640
        // frame. The rect (68, 168, 532, 632) then becomes (42 * 480 / 548, 142 * 640 / 748, 506 *
        // 480 / 548, 606 * 640 / 748), truncated to (36, 121, 443, 518).
        val scaleX = frameWidth.toFloat() / width
        val scaleY = frameHeight.toFloat() / height
        return Rect(((rect.left - left) * scaleX).toInt(), ((rect.top - top) * scaleY).toInt(),
            ((rect.right - left) * scaleX).toInt(), ((rect.bottom - top) * scaleY).toInt())
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        senseCamera?.start(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
