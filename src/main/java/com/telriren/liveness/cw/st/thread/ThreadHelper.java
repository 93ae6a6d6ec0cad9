/*
 * Offers two static posting targets: a Handler on the main looper and one on a background
 * HandlerThread started when the class loads. Tasks posted to the background run one at a time, in
 * post order, on that single thread.
 */
package com.telriren.liveness.cw.st.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 线程管理工具，用于切换主线程和其他线程
 */
public class ThreadHelper {
    private static final String threadName = decodeXorText("", 58);

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * String.valueOf turns a null decode into the text "null", so the thread always gets a name.
     */
    private static final HandlerThread backgroundThread = new HandlerThread(String.valueOf(threadName));
    private static final Handler backgroundHandler;
    static {
        backgroundThread.start();
        // The thread is started first because getLooper returns null for a thread that has not
        // started.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public static void runOnMain(Runnable task){
        // Returns at once; the task runs later even when this is called on the main thread.
        mainHandler.post(task);
    }
    public static void runInBackground(Runnable task) {
        backgroundHandler.post(task);
    }

    // 解密方法
    private static String decodeXorText(String encoded, int key) {
        // Each pair of characters, looked up in the alphabet string, gives one byte; the first
        // byte is XORed with 0x20 and each later one with the byte stored before it and k. For key
        // 58, k = 0x3a ^ 0x70 = 0x4a. Null on any exception.
        try {
            byte[] data = new byte[encoded.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int index = i * 2;
                data[i] = (byte) ((("").indexOf(encoded.charAt(index)) << 4) |
                                (("").indexOf(encoded.charAt(index + 1))));
            }
            byte k = (byte)(key ^ 0x70);
            int len = data.length;
            data[0] ^= 0x20;
            byte prev = data[0];

            for (int i = 1; i < len; i++) {
                byte current = data[i]; // 记录当前字节的原始保存值
                data[i] = (byte) (data[i] ^ prev ^ k);
                prev = current; // 将原始保存值作为下一次的prev
            }
            return new String(data,"");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
