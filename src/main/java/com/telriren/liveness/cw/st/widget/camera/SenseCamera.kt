/*
 * Wraps one android.hardware.Camera. A Builder picks the id and the preview size, and start opens
 * the camera once and reuses it on later calls. release stops and frees the camera and clears the
 * field, so the next start opens it anew. The frame callback is kept and applied whenever a camera
 * is open, so it may be set before or after start.
 */
package com.telriren.liveness.cw.st.widget.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size

/**
 * The device camera (android.hardware.Camera) at a requested preview size.
 */
@Suppress("DEPRECATION")
class SenseCamera private constructor(private val cameraId: Int, val previewSize: Size) {

    companion object {
        @JvmField
        val DEFAULT_PREVIEW_SIZE = Size(640, 480)
        const val CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    private var camera: Camera? = null
    private var previewCallback: Camera.PreviewCallback? = null

    class Builder(private val context: Context) {
        /**
         * The default id is the value of CAMERA_FACING_FRONT, which is passed to Camera.open as an
         * id.
         */
        private var cameraId = CAMERA_FACING_FRONT
        private var previewSize = DEFAULT_PREVIEW_SIZE

        fun setCameraId(cameraId: Int) = apply { this.cameraId = cameraId }

        fun setRequestedPreviewSize(width: Int, height: Int) = apply { previewSize = Size(width, height) }

        fun build() = SenseCamera(cameraId, previewSize)
    }

    /**
     * Opens the camera at the preview size and starts the preview, on the texture once there is
     * one.
     */
    fun start(texture: SurfaceTexture?) {
        val opened = camera ?: Camera.open(cameraId).also { camera = it }
        opened.parameters = opened.parameters.apply { setPreviewSize(previewSize.width, previewSize.height) }
        opened.setPreviewCallback(previewCallback)
        // With no texture yet, the preview starts without a surface. A later start with the
        // texture sets it on the same camera.
        texture?.let { opened.setPreviewTexture(it) }
        opened.startPreview()
    }

    fun setOnPreviewFrameCallback(callback: Camera.PreviewCallback?) {
        previewCallback = callback
        camera?.setPreviewCallback(callback)
    }

    fun release() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }
}
