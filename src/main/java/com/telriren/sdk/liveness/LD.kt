/*
 * Drives a native liveness-detection engine through one session: initialize gathers device details
 * and starts the engine, noco supplies the session's timeouts and motion and colour order, and
 * onFrame passes camera frames on while state is 2 or 3. Engine calls are mostly queued on the
 * DetectorWorker taskQueue, while results, stage changes and timer setup are posted on a
 * main-looper Handler, so initialize must run before any method that uses handler. One
 * TaskScheduler timer is kept at a time: each phase cancels all timers and schedules one timeout
 * that ends the session through handleErrorCode. State moves from -1 to 1 (initializing), 2
 * (engine ready), 3 (detecting) and 4 (stopped); once it is 4, results and face, motion and stage
 * updates no longer reach the LivenessDetector2 dispatcher. A KeyVault handles encryption, and a
 * VideoRecorder collects JPEG frames into a temporary file on request.
 */
package com.telriren.sdk.liveness

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import com.telriren.sdk.liveness.LivenessDetector2.LivenessFlag
import com.telriren.sdk.liveness.constants.STImageOrientation
import com.telriren.sdk.liveness.constants.STPixelFormat
import com.telriren.sdk.liveness.constants.STResultCode
import com.telriren.sdk.liveness.model.Location
import com.telriren.sdk.liveness.model.STResult
import com.telriren.sdk.liveness.model.config.DetectorConfig

/**
 * 活体检测器
 */
class LD(private val context: Context) {

    /** 内部定义的会话对象 */
    inner class SessionConfig(
        /** 颜色检测超时时间（毫秒） */
        var colorTimeoutMillis: Long = 0L,
        /** 当前业务ID */
        var businessId: String = "",
        /** 人脸就绪超时（毫秒） */
        var readyTimeoutMillis: Long = 0L,
        /** 动作活体检测超时时间（毫秒） */
        var motionTimeoutMillis: Long = 0L,
        /** 动作活体检测动作顺序 */
        var motions: IntArray = IntArray(0),
        /** 颜色活体检测时显示的颜色顺序 */
        var colors: IntArray = IntArray(0)
    ) {
        /**
         * Restores the constructor defaults; reset() calls it, so after a reset every timeout is 0
         * and businessId is empty until noco sets them again.
         */
        fun clear() {
            colorTimeoutMillis = 0L
            businessId = ""
            readyTimeoutMillis = 0L
            motionTimeoutMillis = 0L
            motions = IntArray(0)
            colors = IntArray(0)
        }

        override fun toString(): String =
            "SessionConfig(businessId=$businessId, readyTimeoutMillis=$readyTimeoutMillis, " +
                "motionTimeoutMillis=$motionTimeoutMillis, colorTimeoutMillis=$colorTimeoutMillis, " +
                "motions=${motions.joinToString(",")}, colors=${colors.joinToString(",")})"
    }

    /**
     * Filled in by initialize from Build and the app's package name, then handed to nc; version
     * stays at 0 there.
     */
    private inner class DeviceInfo {
        /**设备制造商*/
        var vendor: String? = null
        /**设备型号*/
        var model: String? = null
        /**操作系统*/
        var os: String? = null
        /**操作系统版本*/
        var osVersion: String? = null
        /**系统硬件处理器*/
        var arch: String? = null
        /**额外信息*/
        var extraInfo: String? = null
        /*云控版本*/
        var version//云控版本号
                : Int = 0

        override fun toString(): String =
            "vendor=$vendor\nmodel=$model\nos=$os\nosVersion=$osVersion\narch=$arch\nextraInfo=$extraInfo\nversion=$version"
    }

    // ==================== 成员变量 ====================

    private var dispatcher: LivenessDetector2? = null
    /** 内部维护的会话对象 */
    private var config: SessionConfig = SessionConfig()
    /** 在线结果回调 */
    private var onlineCallback: OnlineCallback = object : OnlineCallback {
        override fun call(data: ByteArray?) {
            // A missing answer reaches no engine; the session's own timeouts end it.
            val bytes = data ?: return
            // The answer reaches the engine through taskQueue rather than on the calling thread,
            // so noc runs on the same worker as nt and the other queued engine calls.
            taskQueue.post(object : DetectorWorker.ResultCallback {
                override fun onResult(detector: LD) {
                    detector.noc(bytes)
                }
            })
        }
    }
    /** 当前阶段 */
    private var state = -1
    /** 当前检测到的动作 */
    private var currentMotion = LivenessFlag.defaultValues.getNoneFlag()

    /**
     * Initializers and init blocks run in declaration order, so this runs before taskQueue,
     * handler and the later fields exist; it may touch only state and fields declared above it.
     */
    init {
        setState(-1)
    }

    /** 任务处理器 */
    private val taskQueue = DetectorWorker(this)
    /** 主线程Handler */
    private var handler: Handler? = null
    /** 当前帧计数 */
    private var frameCounter = 0
    /** 待处理帧计数 */
    private var pendingCount = 0
    /** native 句柄 */
    private val hd = -1L
    /** 加解密帮助类 */
    private var cryptoHelper: KeyVault = KeyVault(context)
    /** 识别到的最终人脸框 */
    private var faceRect: Rect? = null
    /** temp视频帧写入器 */
    private var frameWriter: VideoRecorder? = null
    /** 视频帧处理耗时（毫秒） */
    private var processingTimeMillis: Long = 0
    /** 视频帧的总计数 */
    private var frameCount = 0
 
    companion object {
        /**
         * 10,000 ms, that is 10 seconds; this class only exposes it through
         * getDefaultTimeoutMillis and applies it to no timer itself.
         */
        private const val defaultTimeoutMillis = 10_000L

        private var nativeLoaded = false

        /**
         * Runs once, when the companion is first used; a missing library is caught and logged
         * instead of failing class loading, so isNativeLoaded reports whether the external methods
         * can be used.
         */
        init {
            try {
                System.loadLibrary("ssid_liveness_jni")
                nativeLoaded = true
            } catch (e: UnsatisfiedLinkError) {
                e.printStackTrace()
                nativeLoaded = false
            }
        }

        fun isNativeLoaded() = nativeLoaded

        fun getDefaultTimeoutMillis() = defaultTimeoutMillis
    }

    // ==================== Native方法 ====================

    fun isHandleValid(): Boolean= (hd != -1L) && (hd != 0L)

    /**
     * 是否已停止
     * @return Boolean
     */
    fun isStopped(): Boolean = state == 4

    private external fun nc(context: Context, config: DetectorConfig, deviceInfo: DeviceInfo): Int

    private external fun nt(data: ByteArray, @STPixelFormat format: Int, width: Int, height: Int,
        @STImageOrientation orientation: Int ): Array<Location>?

    private external fun ncls(isLiveness: Boolean)
    
    private external fun nr()

    private external fun nd()

    private external fun nsar(left: Int, top: Int, right: Int, bottom: Int)

    private external fun nslo(filePath: String)

    private external fun noc(bytes: ByteArray)

    private external fun nstc()

    private external fun nswc(color: Int)

    private external fun ns(code: Int): Int

    private external fun ngc(publicKeyBytes: ByteArray): Int

    /**
     * 设置状态
     * @param state 状态
     */
    private fun setState(state: Int) {
        this.state = state
    }

    /**
     * 执行任务
     * @param run 任务
     */
    private fun postTask(run: Runnable) {
        // handler is null until initialize runs, so this throws if called earlier; scheduleReset,
        // handleErrorCode and nolfbc all go through here.
        handler!!.post(run)
    }

    /**
     * 重置状态
     */
    private fun scheduleReset() {
        postTask(object : Runnable {
            override fun run() {
                reset()
            }
        })
    }

    /**
     * 通知错误
     * @param code  错误码
     * @param message 错误信息
     */
    private fun noosr(code: Int, message: String) {
        // Tags the result with the current businessId, which is empty after reset() until noco
        // sets it.
        noosr(STResult(code, message, config.businessId))
    }

    /**
     * 是否是有效动作
     * @param motionValue 动作值
     * @return Boolean
     */
    private fun isActionMotion(motionValue: Int): Boolean {
        val flags = LivenessFlag.defaultValues
        // Only these five flags count; the none and colour flags don't, so they never restart the
        // motion timer in noms.
        return motionValue == flags.getNodFlag() ||
               motionValue == flags.getMouthFlag() ||
               motionValue == flags.getFlagTypeF() ||
               motionValue == flags.getYawFlag() ||
               motionValue == flags.getBlinkFlag()
    }

    /**
     * 发送延时检查
     */
    private fun postDelayedCheck() {
        // Runs on the main thread 500 ms later; if stop() happens during the delay, neither the
        // colour timer nor nstc starts.
        handler!!.postDelayed(object :Runnable{
            override fun run() {
                if (isStopped()) {
                    return
                }
                // The colour is on screen now: the colour phase's timer starts and the engine
                // starts taking colour frames.
                TaskScheduler.instanceLazy.cancelAll()
                TaskScheduler.instanceLazy.scheduleOnce(2, config.colorTimeoutMillis, object : TaskScheduler.Completion {
                    override fun onDone() {
                        handleErrorCode(STResultCode.LIVE_COLOR_TIME_OUT)
                    }
                })
                taskQueue.post(object : DetectorWorker.ResultCallback {
                    override fun onResult(detector: LD) {
                        detector.nstc()
                    }
                })
            }
        }, 500L)
    }

    /**
     * 处理错误码
     * @param code 错误码
     */
    private fun handleErrorCode(code: Int) {
        // Once a result has set state 4, a later timeout ends here, and notifyResult checks again
        // before delivering.
        if (this.isStopped()) {
            return
        }
        // The engine is told the code at once on the calling thread; the result itself is posted
        // to the main thread.
        ns(code)
        postTask { notifyResult(StResultFactory.createResult(code, config.businessId)) }
    }

    /**
     * 上传数据
     * @param cmd 接口类型
     * @param bytes 数据包
     */
    private fun noor(cmd: Int, bytes: ByteArray) {
        dispatcher?.uploadData(cmd, bytes)
    }

    /**
     * 通知状态
     * @param result 结果码
     */
    private fun noi(result: Int) {
        // Only 0 moves to state 2, which lets onFrame pass frames on; any other result leaves
        // state at 1 so frames are dropped, while the dispatcher still gets the code.
        if (result == 0) {
            setState(2)
        }
        dispatcher?.setInitResult(result)
    }

    /**
     * 通知检测到的人脸列表
     * @param locations 返回的人脸列表
     */
    private fun not(locations: Array<Location>) {
        // Locations are dropped once stopped or with no dispatcher; the safe call below is still
        // needed because dispatcher is a mutable property that stop() may clear between the check
        // and the call.
        if (dispatcher == null || isStopped()) {
            return
        }
        dispatcher?.setLocations(locations)
    }

    /**
     * 通知人脸状态
     * @param faceStatus 人脸状态
     */
    private fun nofs(faceStatus: Int) {
        // Same guard as in not: a missing dispatcher or a stopped session drops the status.
        if (dispatcher == null || this.isStopped()) {
            return
        }
        dispatcher?.setFaceStatus(faceStatus)
    }

    /**
     * 通知检测到的人脸数量
     * @param faceCount 人脸数量
     */
    private fun nofc(faceCount: Int) {
        if (dispatcher == null || this.isStopped()) {
            return
        }
        dispatcher?.updateFaceCount(faceCount)
    }

    /**
     * 检测到的动作
     * @param motion 动作
     */
    private fun noms(motion: Int) {
        // Only changes are forwarded; a repeated motion is ignored. reset() restores the none flag,
        // so the first motion after a reset always counts.
        if (currentMotion == motion || isStopped()) {
            return
        }

        // Stored before the main-thread post, so a repeat arriving while that post is pending is
        // already filtered out.
        currentMotion = motion

        // 有效动作时投递到主线程
        if (isActionMotion(motion)) {
            handler!!.post(object:Runnable {
                override fun run() {
                    // Each motion gets its own time: the motion's timeout restarts.
                    val flags = LivenessFlag.defaultValues
                    // Example: blink maps to LIVE_BLINK_TIMEOUT; the flag from getFlagTypeF passes
                    // isActionMotion but has no case here, so its timeout reports SILENT_TIME_OUT.
                    val timeoutCode = when (motion) {
                        flags.getBlinkFlag() -> STResultCode.LIVE_BLINK_TIMEOUT
                        flags.getMouthFlag() -> STResultCode.LIVE_MOUTH_TIMEOUT
                        flags.getNodFlag() -> STResultCode.LIVE_NOD_TIMEOUT
                        flags.getYawFlag() -> STResultCode.LIVE_YAW_TIMEOUT
                        else -> STResultCode.SILENT_TIME_OUT
                    }
                    // The new motion's timer replaces whatever was running, including the ready
                    // timer started by noco.
                    TaskScheduler.instanceLazy.cancelAll()
                    TaskScheduler.instanceLazy.scheduleOnce(2, config.motionTimeoutMillis, object : TaskScheduler.Completion {
                        override fun onDone() {
                            handleErrorCode(timeoutCode)
                        }
                    })
                }
            })
        }
        // Reached for every changed motion, action or not, together with the whole motion order
        // from the session config.
        dispatcher?.setStage(motion, config.motions)
    }

    /**
     * 颜色识别
     */
    private fun nobc() {
        // Schedules a check 500 ms later on the main thread, then reports the colour flag.
        postDelayedCheck()
        // The stage is reported at once, while the colour timer and nstc wait for the 500 ms
        // check.
        dispatcher?.setStage(LivenessFlag.defaultValues.getColorFlag(), config.motions)
    }

    /**
     * 释放视频帧写入器并重新计时
     */
    private fun nobr() {
        // With the writer dropped, the next nove call with flag 0 opens a new recorder and
        // restarts frameCount.
        frameWriter?.release()
        frameWriter = null
        TaskScheduler.instanceLazy.cancelAll()
        // Any running timer is replaced by a fresh ready timeout of readyTimeoutMillis.
        TaskScheduler.instanceLazy.scheduleOnce(
            2,
            config.readyTimeoutMillis,
            object : TaskScheduler.Completion {
                override fun onDone() {
                    handleErrorCode(STResultCode.READY_TIME_OUT)
                }
            })
    }

    /**
     * 释放视频帧写入器并重新计时
     */
    private fun nobs() {
        // Does the same as nobr: the writer is released and the ready timeout starts over.
        frameWriter?.release()
        frameWriter = null
        TaskScheduler.instanceLazy.cancelAll()
        TaskScheduler.instanceLazy.scheduleOnce(
            2,
            config.readyTimeoutMillis,
            object : TaskScheduler.Completion {
                override fun onDone() {
                    handleErrorCode(STResultCode.READY_TIME_OUT)
                }
            })
    }

    /**
    * 通知结果码
    * @param resultCode 结果码
    */
    private fun nolfbc(resultCode: Int) {
        // Unlike handleErrorCode, the result is built without the businessId and the engine is not
        // told the code.
        postTask { notifyResult(StResultFactory.createResult(resultCode)) }
    }

    /**
     * 通知活体检测结果
     * @param result 结果
     */
    private fun notifyResult(result: STResult) {
        if (dispatcher != null && !isStopped()) {
            // State 4 is set before the dispatcher runs, so anything its onResult triggers sees
            // the session as stopped; the second set leaves it at 4 after the call returns.
            setState(4)
            dispatcher?.onResult(result)
            setState(4)
        }
        // Timers are cancelled even when the result was not delivered.
        TaskScheduler.instanceLazy.cancelAll()
    }

    /**
     * 通知活体检测在线结果
     * @param result 结果
     */
    private fun noosr(result: STResult) {
        // Delivery depends on isHandleValid, that is hd being neither -1 nor 0, not on state;
        // timers are cancelled either way.
        if (dispatcher != null && isHandleValid()) {
            dispatcher?.notifyServerResult(result)
        }
        TaskScheduler.instanceLazy.cancelAll()
    }

    private inner class OnlineResponse(
        var bytes: ByteArray
    )

    /**
     * 设置监听回调
     *
     */
    fun setEventDispatcher(dispatcher: LivenessDetector2) {
        /**
         * Only one dispatcher is held; setting another replaces it.
         */
        this.dispatcher = dispatcher
    }

    /**
     * 清除监听回调
     */
    fun clearEventDispatcher() {
        this.dispatcher = null
    }

    /**
     * 初始化
     * @param detectorConfig 配置
     */
    fun initialize(detectorConfig: DetectorConfig) {
        // State 1 keeps onFrame from passing frames until noi reports success.
        setState(1)
        // Creating the handler here makes initialize the precondition for every method that posts
        // to the main thread.
        handler = Handler(context.mainLooper)
        // nc runs later as a posted task, so initialize returns before the engine's result is
        // known; noi receives it.
        postTask(object : Runnable {
            override fun run() {
                val deviceInfo = DeviceInfo().apply {
                    vendor = Build.MANUFACTURER
                    model = Build.MODEL
                    os = "Android"
                    osVersion = Build.VERSION.RELEASE
                    // The first supported ABI, or null when the list is empty.
                    arch = Build.SUPPORTED_ABIS.firstOrNull()
                    extraInfo = context.packageName
                }
                noi(nc(context, detectorConfig, deviceInfo))
            }
        })
    }

    /**
     * 设置识别到的最终人脸框
     * @param value Rect?
     */
    fun setFaceRect(value: Rect?) {
        this.faceRect = value
        // A null rect clears the stored value but sends nothing to the engine, which keeps the
        // last region it received.
        if (value != null) {
            taskQueue.post(object : DetectorWorker.ResultCallback {
                override fun onResult(detector: LD) {
                    detector.nsar(value.left, value.top, value.right, value.bottom)
                }
            })
        }
    }

    /**
    * 重置检测状态
    *
    */
    fun reset() {
        // Back to the none flag, so noms treats the next motion as a change.
        currentMotion = LivenessFlag.defaultValues.getNoneFlag()
        frameCounter = 0
        TaskScheduler.instanceLazy.cancelAll()
        cryptoHelper.clear()
        // After this the timeouts are 0 and motions and colors are empty until noco runs again;
        // state is not changed here.
        config.clear()
        // nr and ngc run together on the worker, nr first, so the engine is reset before the new
        // public key reaches it.
        taskQueue.post(object : DetectorWorker.ResultCallback {
            override fun onResult(detector: LD) {
                // A new session starts with the config request, signed for by a fresh device key.
                detector.nr()
                detector.ngc(detector.cryptoHelper.getPublicKey().encoded)
            }
        })
    }

    /**
     * 处理单帧图像yuv视频
     *
     * @param data
     * @param pixelFormat 像素格式
     * @param width 像素宽
     * @param height 像素高
     * @param orientation 图片的一组方向常数
     */
    fun onFrame(data: ByteArray, @STPixelFormat pixelFormat: Int, width: Int, height: Int,
        @STImageOrientation orientation: Int ) {
        // Frames are dropped in every other state: before initialize, while nc is pending or after
        // it failed, and after stop.
        if (state == 2 || state == 3) {
            taskQueue.post(object : DetectorWorker.ResultCallback {
                override fun onResult(detector: LD) {
                    // frameCounter is only changed on the worker; a null from nt means no
                    // locations are reported for that frame.
                    detector.frameCounter++
                    detector.nt(data, pixelFormat, width, height, orientation)?.let { detector.not(it) }
                }
            })
        }
    }

    /**
     * 停止检测
     */
    fun stop() {
        // State 4 goes first, so callbacks and results arriving from now on are dropped.
        setState(4)
        TaskScheduler.instanceLazy.cancelAll()
        clearEventDispatcher()
        // The engine is destroyed and the worker quits from inside the worker's own task, after
        // the dispatcher and timers are already gone.
        taskQueue.post(object : DetectorWorker.ResultCallback {
            override fun onResult(detector: LD) {
                detector.nd()
                detector.taskQueue.quit()
            }
        })
    }

    /**
     * 获取当前会话
     * @return SessionConfig
     */
    fun getConfig(): SessionConfig = config

    /**
     * 获取在线回调
     * @return OnlineCallback
     */
    fun getOnlineCallback(): OnlineCallback = onlineCallback

    /**
     *
     * @param flag Int
     * @param width Int
     * @param height Int
     * @param jpegs List<ByteArray>
     * @return ByteArray
     */
    fun nove(flag: Int, width: Int, height: Int, jpegs: List<ByteArray>):ByteArray
    {
        val startTime = System.currentTimeMillis()
        // Flag 0 appends frames and returns an empty array, flag 1 finishes the file and returns
        // its bytes, and any other flag does nothing.
        when (flag) {
            0 -> {
                // The recorder is created only on the first flag 0 call after a release, and only
                // then are frameCount and processingTimeMillis reset.
                if (frameWriter == null) {
                    try {
                        val recorder = VideoRecorder()
                        frameWriter = recorder
                        // The same path in the app cache directory is used for every recording.
                        recorder.prepare(width, height, context.cacheDir.absolutePath + "/temp.tmp")
                    } finally {
                        processingTimeMillis = System.currentTimeMillis() - startTime
                        frameCount = 0
                    }
                }
                try {
                    jpegs.forEach{ jpegBytes ->
                        frameWriter?.let { recorder ->
                            recorder.writeFrame(jpegBytes, false)
                        }
                    }
                } finally {
                    // Example: calls with 3 and then 2 JPEGs leave frameCount at 5; the finally
                    // adds the count even if a write throws.
                    frameCount += jpegs.size
                    processingTimeMillis += System.currentTimeMillis() - startTime
                }
                return byteArrayOf()
            }
            1 -> {
                try {
                    // An empty frame with true marks the end before the output is read.
                    frameWriter?.writeFrame(byteArrayOf(), true)
                    return frameWriter?.readOutput() ?: byteArrayOf()
                } finally {
                    // The writer is released even when reading fails, so the next flag 0 call
                    // starts a new file.
                    frameWriter?.release()
                    frameWriter = null
                    processingTimeMillis += System.currentTimeMillis() - startTime
                }
            }
            else -> return byteArrayOf()
        }
    }

    /**
     * 开始检测
     * @param businessID
     * @param readyTimeoutMillis
     * @param colorTimeout
     * @param colors
     * @param motionTimeoutMillis
     * @param motions
     */
    fun noco(businessID: String,readyTimeoutMillis: Long,colorTimeout: Long, colors: IntArray,
        motionTimeoutMillis: Long, motions: IntArray) {
        // The arrays are stored as given, not copied, so later changes the caller makes to them
        // show up in the session.
        config.apply {
            this.businessId = businessID
            this.readyTimeoutMillis = readyTimeoutMillis
            this.motionTimeoutMillis = motionTimeoutMillis
            this.colorTimeoutMillis = colorTimeout
            this.motions = motions
            this.colors = colors
        }
        // The ready timer starts here; a later motion, colour or ready callback replaces it.
        TaskScheduler.instanceLazy.cancelAll()
        TaskScheduler.instanceLazy.scheduleOnce(
            2,
            config.readyTimeoutMillis,
            object : TaskScheduler.Completion {
                override fun onDone() {
                    handleErrorCode(STResultCode.READY_TIME_OUT)
                }
            })
        // ncls(true) and state 3 follow once the timer is running; onFrame accepts frames in state
        // 3 as in state 2.
        ncls(true)
        setState(3)
    }


    /**
     * 解密byte数组
     * @param source 待解密
     * @return ByteArray
     */
    fun nosc(source: ByteArray): ByteArray  =cryptoHelper.decrypt(source)

    /**
     * 加密byte数组
     * @param source
     * @return ByteArray
     */
    fun noad(source: ByteArray): ByteArray = cryptoHelper.encrypt(source)

    /**
     * 使用对称秘钥和iv解密数据
     * @param aesKeyDecrypted 对称秘钥
     * @param iv IV向量
     * @param encryptedData 对应原始数据
     * @return ByteArray 解密后的对应数据
     */
    fun nod(aesKeyDecrypted: ByteArray, iv: ByteArray, encryptedData: ByteArray): ByteArray= if(aesKeyDecrypted.isNotEmpty()) cryptoHelper.decryptWithIv(aesKeyDecrypted, iv, encryptedData) 
            else byteArrayOf()

    /**
     * 使用对称秘钥和iv加密数据
     * @param aesKeyDecrypted 对称秘钥
     * @param iv
     * @param encryptedData 待加密数据
     * @return ByteArray 加密后的对应数据
     */
    fun noe(aesKeyDecrypted: ByteArray, iv: ByteArray, encryptedData: ByteArray): ByteArray= if(aesKeyDecrypted.isNotEmpty()) cryptoHelper.encryptWithIv(aesKeyDecrypted, iv, encryptedData) 
            else byteArrayOf()
}
