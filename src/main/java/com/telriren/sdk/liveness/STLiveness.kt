package com.telriren.sdk.liveness

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import com.telriren.sdk.liveness.constants.STImageOrientation
import com.telriren.sdk.liveness.constants.STPixelFormat
import com.telriren.sdk.liveness.model.STException
import com.telriren.sdk.liveness.model.STResult
import com.telriren.sdk.liveness.model.config.DetectorConfig

/**
 * Facade class for integrating face liveness detection into Android applications.
 * Provides methods to initialize the engine, feed image frames, and retrieve detection results.
 *
 * 用于在 Android 应用中集成人脸活体检测功能的门面类。
 * 提供初始化引擎、传入图像帧以及获取检测结果的方法。
 */
class STLiveness {

    companion object {
        /**
         * The version of the SDK.
         * SDK 版本号。
         */
        @JvmStatic
        val version = "3.4.0.c024.3"

        /**
         * Manually loads the optional llvmliveness library
         * 手动加载可选的 llvmliveness 库
         */
        @JvmStatic
        fun loadLLVM(): Boolean {
            // A successful load is remembered, so later calls skip it. A failed load leaves the
            // flag false, and each later call tries again.
            if (!isLoadLLVM) {
                // Only UnsatisfiedLinkError is caught. Any other throwable from the load, such as
                // a SecurityException, reaches the caller.
                try {
                    System.loadLibrary("llvmliveness")
                    isLoadLLVM = true
                } catch (e: UnsatisfiedLinkError) {
                    // A failed load is ignored; isLoadLLVM stays false
                    // 加载失败时忽略，isLoadLLVM 保持为 false
                }
            }
            // Reports whether the library was loaded by this call or an earlier one, not whether
            // this call loaded it.
            return isLoadLLVM
        }

        /**
         * Declared above the init block so it is initialised before init calls loadLLVM, because
         * property initialisers and init blocks run in textual order.
         */
        private var isLoadLLVM = false

        /**
         * Runs once, when the class is initialised and before any external method is bound. The
         * optional library's failure is swallowed, but this library's failure is not.
         */
        init {
            // If this load throws, class initialisation fails and STLiveness cannot be used
            // afterwards.
            System.loadLibrary("ssid_liveness_jni")
            loadLLVM()
        }
    }

    // Event dispatcher
    // 事件分发器
    private var mEventDispenser = LivenessDetector2()

    /** Internal detector instance. 检测器实例 */
    private var mLivenessDetector: LD? = null

    /** Target rectangle (region of interest). 目标矩形区域 */
    private var targetRect: Rect? = null

    /**
     * Initializes the liveness detection engine with the provided configuration.
     * This must be called successfully before [input] can be used.
     *
     * 使用提供的配置初始化活体检测引擎。
     * 此方法必须调用成功，才能开始使用 [input] 传入数据。
     *
     * @param context Application or Activity context / 应用或活动上下文
     * @param config Configuration for the detector logic / 检测器逻辑配置
     * @param livenessListener Callback to receive detection results / 接收检测结果的回调接口
     */
    fun init(
        context: Context,
        config: DetectorConfig,
        livenessListener: OnLivenessListener
    ) {
        val detector = LD(context)
        mLivenessDetector = detector
        mEventDispenser.attach(context, detector)
        mEventDispenser.setListener(livenessListener)
        LivenessNativeBridge.instance.acquire()
        try {
            if (config.check()) {
                detector.initialize(config)
            }
        } catch (e: STException) {
            // An invalid config never reaches the engine; the reason goes to onInit.
            Handler(context.mainLooper).post {
                livenessListener.onInit(STResult(e.code, e.message ?: "", ""))
            }
        }
    }

    /**
     * Feeds an image frame to the detector.
     * Internally dispatches to the current active detector if available.
     *
     * 向检测器传入一帧图像。
     * 如果当前检测器实例可用，则将任务分发给检测器。
     *
     * @param data Image data bytes / 图像数据字节数组
     * @param pixelFormat Pixel format / 像素格式
     * @param width Image width / 图像宽度
     * @param height Image height / 图像高度
     * @param orientation Image rotation orientation / 图像旋转方向
     * @throws STException on detector failure / 检测器异常时抛出
     */
    @Throws(STException::class)
    fun input(
        data: ByteArray,
        @STPixelFormat pixelFormat: Int,
        width: Int,
        height: Int,
        @STImageOrientation orientation: Int
    ) {
        // While mLivenessDetector is null the frame is dropped without any error, so input before
        // a detector is set does nothing.
        mLivenessDetector?.onFrame(data, pixelFormat, width, height, orientation)
    }

    /**
     * Starts the liveness detection process.
     *
     * 启动活体检测流程。
     */
    fun start() {
        mLivenessDetector?.reset()
    }

    /**
     * Releases internal resources and instances.
     *
     * 释放内部资源和实例。
     */
    fun destroy() {
        val detector = mLivenessDetector ?: return
        detector.stop()
        mEventDispenser.clearPending()
        mEventDispenser.release()
        LivenessNativeBridge.instance.release()
        mLivenessDetector = null
    }

    /**
     * Retrieves the current target rectangle (region of interest).
     * 获取当前目标矩形区域（感兴趣区域）。
     */
    fun getTargetRect(): Rect? = targetRect

    /**
     * Sets a target rectangle (region of interest) for detection.
     * 设置用于检测的目标矩形区域（感兴趣区域）。
     */
    fun setTargetRect(value: Rect?) {
        targetRect = value
        mLivenessDetector?.setFaceRect(value)
    }

}
