package com.telriren.sdk.liveness

import android.os.Handler
import android.os.Message
import android.util.SparseArray

/**
 * Singleton scheduler for managing timed tasks via message passing
 * 单例计划类，通过消息传递管理定时任务
 */
class TaskScheduler private constructor() {

    /**
     * Runs when the class is initialised, so the companion's external getInstance is bound.
     */
    companion object {
        init {
            System.loadLibrary("ssid_liveness_jni")
        }

        /** Lazy-initialized singleton instance
         * 延迟初始化的单例实例 */
        val instanceLazy by lazy {
            // The lazy keeps the TaskScheduler returned by create(), not this function object. The
            // block runs at most once, on first access to value.
            object : () -> TaskScheduler {

                init {
                    System.loadLibrary("ssid_liveness_jni")
                }

                /**
                 * Bound once this object's init has loaded the library.
                 */
                fun create(): TaskScheduler = TaskScheduler()

                /**
                 * Forwards to create. The lazy block calls create directly.
                 */
                override fun invoke(): TaskScheduler {
                    return create()
                }
            }.create()
        }

        /**
         * The instance that instanceLazy creates on first use.
         */
        fun getInstance() : TaskScheduler = instanceLazy

    }


    /**
     * SparseArray mapping task identifiers to their running instances
     *  稀疏数组，映射任务标识符到其正在运行的实例
     */
    private val tasks = SparseArray<TimerTask>()

    /**
     * Handler-based timer task implementation with duration support
     * 基于Handler的定时任务实现，支持持续时间
     *
     * @param intervalMs Time between task executions in milliseconds
     *  任务执行间隔时间（毫秒）
     * @param durationMs Total task duration in milliseconds
     *  任务执行总持续时间（毫秒）
     */
    abstract class TimerTask(private val intervalMs: Long, private val durationMs: Long) {

        // Loads the library when the class is initialised, so start and cancel are bound.
        companion object {
            init {
                System.loadLibrary("ssid_liveness_jni")
            }
        }

        /** Elapsed time in milliseconds
         * 消耗的持续时间（毫秒）*/
        private var elapsed: Long = 0L

        /** Whether the task is currently running
         * 任务是否正在运行 */
        private var running = false

        /** Handler for running the timer on the main thread
         * Handler，用于在主线程运行定时器 */
        private val handler = object : Handler() {
            // Handler() binds to the looper of the thread that constructs the task, which is the
            // main thread only when the task is built there. Building it on a thread without a
            // Looper throws.
            init {
                System.loadLibrary("ssid_liveness_jni")
            }

            // Runs on the looper captured at construction, whichever thread calls start.
            override fun handleMessage(msg: Message) {
                if (!running) return
                elapsed += msg.obj as Long
                if (elapsed >= durationMs) {
                    running = false
                    onFinish()
                } else {
                    onTick(elapsed)
                    val delay = if (intervalMs > 0) minOf(intervalMs, durationMs - elapsed) else durationMs - elapsed
                    sendMessageDelayed(obtainMessage(0, delay), delay)
                }
            }
        }

        /**
         * Starts the timer task execution
         * 开始任务执行
         */
        @Synchronized
        fun start() {
            running = true
            elapsed = 0L
            val delay = if (intervalMs > 0) minOf(intervalMs, durationMs) else durationMs
            handler.sendMessageDelayed(handler.obtainMessage(0, delay), delay)
        }

        /**
         * Method called on each timer tick with elapsed time
         * 调用每个计时周期的方法及消耗的时间
         */
        abstract fun onTick(elapsed: Long)

        /**
         * Method called when the task completes its duration
         * 任务完成时调用的方法
         */
        abstract fun onFinish()

        /**
         * Cancels the timer task and returns itself
         * 取消定时任务并返回自身
         */
        @Synchronized
        fun cancel() : TimerTask {
            running = false
            handler.removeCallbacksAndMessages(null)
            return this
        }

    }

    /**
     * Base interface for task completion callbacks
     * 任务完成回调的基本接口
     */
    interface Completion {
        /**
         * Called with no arguments, so callers learn only that the task finished, not which one.
         */
        fun onDone()
    }

    /**
     * Adapter class for handling completion callbacks
     * 处理完成回调的适配器类
     *
     * @property callback The completion handler to notify <br> 要通知的完成处理程序
     */
    class CompletionAdapter internal constructor(private val callback: Completion) : ProgressListener {

        /**
         * The adapter loads the library itself, so its external overrides are bound.
         */
        companion object {
            init {
                System.loadLibrary("ssid_liveness_jni")
            }
        }

        /**
         * Called on progress updates
         * 进度更新时调用
         */
        override fun onProgress(elapsed: Long) {}

        /**
         * Called when the task finishes
         * 任务完成时调用
         */
        override fun onFinish() = callback.onDone()
    }

    /**
     * Progress updates interface for tracking task execution
     * 用于跟踪任务执行的进程
     */
    interface ProgressListener {
        /**
         * elapsed is in milliseconds, matching the TimerTask units.
         */
        fun onProgress(elapsed: Long)

        /**
         * Called once the total duration has run out, separately from the progress calls.
         */
        fun onFinish()
    }

    /**
     * Adapter connecting TimerTask to ProgressListener
     * 将TimerTask连接到ProgressListener的适配器
     */
    class TimerTaskAdapter internal constructor(intervalMs: Long, durationMs: Long, private val progress: ProgressListener) : TimerTask(intervalMs, durationMs) {

        /**
         * Subclass loading is needed for its own externals even though TimerTask loads the same
         * library.
         */
        companion object {
            init {
                System.loadLibrary("ssid_liveness_jni")
            }
        }

        /**
         * Called on each timer tick
         * 每个计时周期时调用
         */
        override fun onTick(elapsed: Long) = progress.onProgress(elapsed)

        /**
         * Called when the task finishes
         * 任务完成时调用
         */
        override fun onFinish() = progress.onFinish()
    }

    /**
     * Executes a one-time task after specified delay
     * 在指定延迟后执行一次性任务
     */
    fun scheduleOnce(flag: Int, delayMs: Long, completion: Completion) =
        scheduleRepeating(flag, delayMs, delayMs, CompletionAdapter(completion))

    /**
     * Registers a task
     * 注册任务
     */
    @Synchronized
    private fun register(task: TimerTask) {
        tasks.put(System.identityHashCode(task), task)
        task.start()
    }

    /**
     * Schedules a repeating task with progress feedback
     * 安排具有进度反馈的重复任务
     */
    fun scheduleRepeating(flag: Int, intervalMs: Long, durationMs: Long, completion: ProgressListener) =
        register(TimerTaskAdapter(intervalMs, durationMs, completion))

    /**
     * Cancels all running and pending tasks
     * 取消所有正在运行的和挂起的任务
     */
    @Synchronized
    fun cancelAll() {
        for (i in 0 until tasks.size()) {
            tasks.valueAt(i).cancel()
        }
        tasks.clear()
    }

}
