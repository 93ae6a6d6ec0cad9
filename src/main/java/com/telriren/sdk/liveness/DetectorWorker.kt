package com.telriren.sdk.liveness

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Worker class that manages a background HandlerThread for processing detector tasks.
 * 管理后台处理线程的执行器类
 *
 * @param livenessDetector Target detector instance for task execution <br> 执行任务的目标检测器实例
 */
class DetectorWorker(livenessDetector: LD) {

    /**
     * Loads the JNI library when this class is initialised, so the external methods can be bound
     * before they are called.
     */
    companion object {
        init {
            System.loadLibrary("ssid_liveness_jni")
        }
    }

    /** Handler running on background thread
     * handlerThread.looper 创建Handler<br>
     * 子线程的handler */
    private var handler: DetectorHandler

    /**
     * 任务回调接口
     */
    interface ResultCallback {
        /**
         * Hands back the detector instance the task ran against.
         */
        fun onResult(detector: LD)
    }

    /** Dedicated thread for executing detector tasks
     * 独立线程 <br>(线程名为创建时的时间戳)*/
    private val handlerThread = HandlerThread(System.currentTimeMillis().toString())

    /**
     * Starts the background thread and creates the handler on its looper
     * 构造函数中启动handlerThread并创建handler
     */
    init {
        // The thread must be started first. HandlerThread.getLooper returns null for a thread that
        // has not started, and the handler needs a non-null looper.
        handlerThread.start()
        // Binding to this thread's looper makes handleMessage run on the worker thread, not on the
        // thread that posts.
        handler = DetectorHandler(handlerThread.looper, livenessDetector)
    }

    /**
     * Native 侧设置 callback 的入口
     */
    fun setCallback(callback: ResultCallback) {
        post(0, callback)
    }

    /**
     * Posts a detection task
     * 子线程添加消息 <br>外部调用 入口
     */
    fun post(what: Int, callback: ResultCallback) {
        handler.obtainMessage(what, callback).sendToTarget()
    }

    fun post(callback: ResultCallback) = post(0, callback)

    /**
     * Shuts down the worker thread
     * 退出子线程
     */
    fun quit() {
        handlerThread.quitSafely()
    }

    /**
     * Custom Handler for processing detection tasks on background thread
     * 自定义Handler <br> 在后台线程中处理检测任务
     *
     * @param livenessDetector Detector instance to handle tasks <br> 处理任务的检测器实例
     */
    class DetectorHandler(looper: Looper, livenessDetector: LD) : Handler(looper) {

        // The nested handler loads the library itself, so its external handleMessage is bound even
        // if the outer class was never initialised.
        companion object {
            init {
                System.loadLibrary("ssid_liveness_jni")
            }
        }

        /** Weak reference holder for detector to prevent memory leaks
         * Handler 持有弱引用防止内存泄漏<br>
         * */
        private val livenessRef: WeakReference<LD> = WeakReference(livenessDetector)

        /**
         * Handles incoming messages
         * 处理消息
         */
        override fun handleMessage(msg: Message) {
            val detector = livenessRef.get() ?: return
            (msg.obj as? ResultCallback)?.onResult(detector)
        }
    }
}
