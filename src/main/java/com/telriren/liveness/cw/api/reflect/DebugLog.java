/*
 * Writes debug messages to the Android log only while enable is set, splitting messages longer
 * than 3000 characters into consecutive entries.
 */
package com.telriren.liveness.cw.api.reflect;

import android.util.Log;

public class DebugLog {
    /**
     * Off by default and publicly writable; while false, log returns without doing anything.
     */
    public static boolean enable = false;

    public static void log(String tag, String message) {

        if (enable) {
            if (tag == null || tag.length() == 0 || message == null || message.length() == 0)
                return;

            int segmentSize = 3000;
            long length = message.length();
            if (length <= segmentSize) {// 长度小于等于限制直接打印
                Log.d(tag, message);
            }else {
                // E.g. 7000 characters produce two 3000-character entries and then a final
                // 1000-character entry.
                while (message.length() > segmentSize ) {// 循环分段打印日志
                    String logContent = message.substring(0, segmentSize);
                    message = message.substring(segmentSize);
                    Log.d(tag, logContent);
                }
                Log.d(tag, message);// 打印剩余日志
            }
        }
    }
}
