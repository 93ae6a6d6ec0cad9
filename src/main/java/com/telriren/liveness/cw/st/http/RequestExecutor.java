/*
 * Runs HTTP calls off the caller's thread on one shared pool. initExecutor must run before
 * submitting; until then submitPost and submitMultipart return silently and the callback is never
 * called. submitPost queues an ApiRequestTask for a JSON payload and submitMultipart queues a
 * RequestTask for multipart parts, both on the same pool.
 */
package com.telriren.liveness.cw.st.http;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestExecutor {
    /**
     * Created by initExecutor and never replaced, so later calls reuse the first pool.
     */
    private static ExecutorService executor;

    /**
     * synchronized so concurrent first calls create only one pool.
     */
    public static synchronized void initExecutor() {
        if (executor == null) {
            // Core 3, max 10, 8-second idle time; because the deque is unbounded,
            // ThreadPoolExecutor never adds threads beyond the 3 core ones and extra tasks wait in
            // the queue.
            executor = new ThreadPoolExecutor(3, 10, 8, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public  Thread newThread(Runnable r) {
                            // Every thread gets the same name; String.valueOf turns a null from
                            // decodeXor into the text "null", so Thread never receives a null
                            // name.
                            return new Thread(r, String.valueOf(threadName));
                        }
                    });
        }
    }

    public static void submitPost(String url, String payload, int timeout, ApiClient.ApiCallback callback){
        if (executor == null) return;

        ApiRequestTask task = new ApiRequestTask(url, payload, callback, timeout);
        executor.submit(task);
    }

    public static void submitMultipart(String url, Map<String, RequestPart> params,
                 int timeout, ApiClient.ApiCallback callback){
        if (executor == null) return;

        RequestTask task = new RequestTask(url, params, callback, timeout);
        executor.submit(task);
    }

    /**
     * Set during class loading, before any pool thread can exist, although it is declared after
     * initExecutor.
     */
    private static final String threadName = decodeXor("", 0x4b);

    // Decodes a hex string whose bytes are chained with XOR against the previous byte
    private static String decodeXor(String x, int y) {
        try {
            int n = x.length() / 2;

            char[] chars = x.toCharArray();

            byte[] a = new byte[n];

            // Each character pair becomes one byte: the first character's position in the lookup
            // string gives the high four bits and the second's the low four, so n is half the
            // input length.
            for (int i = 0; i < n; i++) {
                int i2 = i * 2;
                int a2 = "".indexOf(chars[i2]) << 4;
                int a3 = "".indexOf(chars[i2 + 1]);
                a[i] = (byte) (a2 | a3);
            }

            byte k2 = (byte) (y ^ 0x75);

            a[0] ^= 0x16;
            byte temp = a[0];

            // temp holds the previous encoded byte, since a[i] is overwritten before the next step
            // needs the original.
            for (int i = 1, s = a.length; i < s; i++) {
                byte cur = a[i];
                a[i] = (byte) (a[i] ^ temp ^ k2);
                temp = cur;
            }

            return new String(a, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
