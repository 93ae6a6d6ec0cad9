/*
 * Base for liveness screens: it inflates the layout, opens a camera on every resume, binds it to
 * the FaceFinderView and forwards each NV21 preview frame to mSTLiveness, which subclasses set.
 * Frames use the camera's default preview size and an orientation computed at each camera open
 * from the display rotation and the sensor's mounting angle. The camera is released on pause and
 * on destroy, while the detector is destroyed only in onDestroy. attachBaseContext wraps the
 * context with the locale chosen in the liveness options, so strings load in that language.
 */
package com.telriren.liveness.cw.st.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.support.annotation.ColorInt
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.telriren.liveness.cw.R
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.LivenessManager
import com.telriren.liveness.cw.st.widget.camera.SenseCamera
import com.telriren.liveness.cw.st.widget.finder.FaceFinderView
import com.telriren.sdk.liveness.STLiveness
import com.telriren.sdk.liveness.constants.STImageOrientation
import com.telriren.sdk.liveness.constants.STPixelFormat
import java.util.Locale

abstract class BaseLivenessActivity: BaseActivity(), Camera.PreviewCallback {

    /**
     * While this is null, onPreviewFrame drops every frame.
     */
    protected var mSTLiveness: STLiveness? = null

    protected var mFaceFinderView: FaceFinderView? = null
    private var mSenseCamera: SenseCamera? = null
    /**
     * The resolved camera ID, which on Samsung devices can differ from the requested facing value.
     */
    private var mCameraID = 0
    /**
     * Sent with every frame to the detector and recomputed in each initCamera call.
     */
    @STImageOrientation
    private var mFaceOrientation = 0
    
    protected var mTxtStage: TextView? = null
    private var mTxtHint: TextView? = null

    companion object {
        /**
         * Requested preview size, also passed with every frame, so the frames are taken to have
         * exactly these dimensions.
         */
        @JvmStatic
        protected val WIDTH = SenseCamera.DEFAULT_PREVIEW_SIZE.width
        @JvmStatic
        protected val HEIGHT = SenseCamera.DEFAULT_PREVIEW_SIZE.height

        /**
         * Combines display rotation and sensor angle: a front sensor at 270 with the display at 90
         * gives (270 + 90) % 360 = 0, mapped to UP; a back sensor at 90 with the display at 0
         * gives 90, mapped to LEFT.
         */
        @STImageOrientation
        fun getCameraOrigin(context: Context, cameraId: Int): Int {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // A missing display is treated as unrotated.
            val rotation = windowManager.defaultDisplay?.rotation ?: Surface.ROTATION_0
            var degrees = 0
            when (rotation) {
                Surface.ROTATION_0 -> degrees = 0
                Surface.ROTATION_90 -> degrees = 90
                Surface.ROTATION_180 -> degrees = 180
                Surface.ROTATION_270 -> degrees = 270
            }
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val result: Int
            val displayOrientation: Int
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360
                //针对镜像过的机型
                displayOrientation = (360 - result) % 360
            } else {
                // Adding 360 keeps the value non-negative before the modulo, e.g. a sensor at 0
                // and display at 270 gives 0 - 270 + 360 = 90.
                result = (info.orientation - degrees + 360) % 360
                displayOrientation = result
            }
            return when (result) {
                0 -> STImageOrientation.UP
                90 -> STImageOrientation.LEFT
                180 -> STImageOrientation.DOWN
                270 -> STImageOrientation.RIGHT
                else -> STImageOrientation.RIGHT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView looks up the back, hint, stage and faceFinderView IDs, so an overriding layout
        // must contain a back view at least, or the click listener setup fails.
        setContentView(getContentLayoutResID())
        initView()
    }

    @LayoutRes
    protected open fun getContentLayoutResID(): Int = R.layout.td_activity_liveness

    protected abstract fun initLivenessDetector()

    protected open fun initView() {
        findViewById<View>(R.id.back).setOnClickListener {
            iconBack()
        }
        mTxtHint = findViewById(R.id.hint)
        mTxtStage = findViewById(R.id.stage)
        mFaceFinderView = findViewById(R.id.faceFinderView)
        // 引用 STLiveness 以触发其初始化
        STLiveness.Companion
    }

    override fun attachBaseContext(newBase: Context?) {
        // When the configured language maps to a locale, the base context is wrapped with it;
        // otherwise the original context is attached unchanged.
        LivenessManager.getInstance().localeForLanguage(TDLiveness.getOption().language)?.let {
            super.attachBaseContext(updateLanguage(newBase, it))
        }?: run {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Also changes the process default locale. From API 17 it returns a new configuration context
     * and leaves the given context's resources alone; older versions update those resources in
     * place and return the same context. A null context or locale is returned as given.
     */
    protected fun updateLanguage(context: Context?, locale: Locale?): Context? {
        if (context == null || locale == null) {
            return context
        }
        Locale.setDefault(locale)
        val resources: Resources = context.resources
        val configuration: Configuration = Configuration(resources.configuration)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(LocaleList(locale))
            }
            return context.createConfigurationContext(configuration)
        } else {
            configuration.locale = locale
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return context
    }


    abstract fun iconBack()

    override fun onResume() {
        super.onResume()
        // initCamera runs on every resume because onPause releases the camera, and it also
        // recomputes the camera ID and orientation, so a rotation while paused is picked up.
        initCamera(SenseCamera.CAMERA_FACING_FRONT)
    }

    /**
     * The camera is freed for other apps while paused; onResume opens it again.
     */
    override fun onPause() {
        super.onPause()
        mSenseCamera?.release()
    }

    /**
     * 初始化相机
     * @param cameraID 索引
     */
    private fun initCamera(cameraID: Int) {
        // The requested facing value may be remapped to another ID, and the orientation is then
        // computed for that resolved ID.
        mCameraID = getCameraID(cameraID)
        mFaceOrientation = getCameraOrigin(this, mCameraID)
        // 释放相机资源
        mSenseCamera?.release()
        // 示例化相机
        mSenseCamera = SenseCamera.Builder(this)
                .setCameraId(mCameraID)
                .setRequestedPreviewSize(WIDTH, HEIGHT)
                .build()
        // Failures here are printed and swallowed; if binding fails, no preview callback is set
        // and no frames reach the detector.
        try {
            // 将相机与 FaceFinderView 绑定
            mFaceFinderView!!.startCamera(mSenseCamera)
            // 捕获的数据以回调的方式提供
            mSenseCamera!!.setOnPreviewFrameCallback(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取摄像头 id
     * @param facingID 获取到的默认值 id
     * @return 摄像头 id
     */
    private fun getCameraID(facingID: Int): Int {
        // Below Lollipop the facing value is used directly as the camera ID.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getMaxPhysicalSizeCamera(facingID) else facingID
    }


    /**
     * 获取最大感光面积摄像头的 id
     * @param facingID 获取到的默认值 id
     * @return 摄像头 id
     */
    @Suppress("SameParameterValue")
    @SuppressLint("ObsoleteSdkInt")
    private fun getMaxPhysicalSizeCamera(facingID: Int): Int {
        var facingID = facingID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
                // Only Samsung devices are searched; on any other manufacturer the facing value
                // comes back unchanged as the ID.
                if (Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung")) {
                    var facing = -1
                    // Swapping 0 and 1 turns a legacy Camera facing constant into the camera2
                    // LENS_FACING constant for the same side, since the two APIs number front and
                    // back in reverse; any other value leaves facing at -1 and skips the search.
                    when (facingID) {
                        CameraCharacteristics.LENS_FACING_FRONT -> facing = CameraCharacteristics.LENS_FACING_BACK
                        CameraCharacteristics.LENS_FACING_BACK -> facing = CameraCharacteristics.LENS_FACING_FRONT
                    }
                    // Fallback when no camera matches or the camera service fails: the facing
                    // value itself.
                    var cid = facingID.toString()
                    var maxSize = 0f
                    if (facing != -1) {
                        try {
                            val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                            for (id in manager.cameraIdList) {
                                val characteristics = manager.getCameraCharacteristics(id)
                                val orientation = characteristics[CameraCharacteristics.LENS_FACING]
                                if (orientation != null && orientation == facing) {
                                    // Keeps the matching camera with the largest sensor area in
                                    // square millimetres, e.g. 4.8 x 3.6 = 17.28 beats 3.2 x 2.4 =
                                    // 7.68; on a tie the first listed ID stays.
                                    val size = characteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]!!
                                    val newSize = size.width * size.height
                                    if (newSize > maxSize) {
                                        maxSize = newSize
                                        cid = id
                                    }
                                }
                            }
                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                        }
                        try {
                            // camera2 IDs are strings; a non-numeric one is printed and facingID
                            // keeps the passed value.
                            facingID = cid.toInt()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return facingID
    }

    /**
     * 相机回调
     * @param data 原始数据
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // 输入图像
        if (mSTLiveness != null) {
            // Each frame is passed as NV21 at the fixed WIDTH by HEIGHT, tagged with the
            // orientation from the last initCamera call.
            mSTLiveness!!.input(data, STPixelFormat.NV21, WIDTH, HEIGHT, mFaceOrientation)
        }
    }


    /**
     * The hint and stage setters do nothing when the matching view was not found in the layout.
     */
    fun changeHintColor(@ColorInt color: Int) {
        mTxtHint?.setTextColor(color)
    }

    fun changeHint(@StringRes res: Int) {
        changeHint(getString(res))
    }

    fun changeHint(hint: String) {
        mTxtHint?.text = hint
    }

    fun changeStage(hint: String) {
        mTxtStage?.text = hint
    }


    fun changeStageColor(@ColorInt color: Int){
        mTxtStage?.setTextColor(color)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onPause has normally released this camera already, so release can run twice on the same
        // instance.
        mSenseCamera?.release()
        // The detector is released only here.
        mSTLiveness?.destroy()
    }
}
