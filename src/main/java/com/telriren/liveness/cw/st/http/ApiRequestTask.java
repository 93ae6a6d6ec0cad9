/*
 * Performs one JSON POST when run, blocking on HttpHelper.postJson on the running thread, then
 * turns the reply into a single callback call: onSuccess for a reply whose status field is 200,
 * onError otherwise.
 */
package com.telriren.liveness.cw.st.http;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

class ApiRequestTask implements Runnable {
    private final String body;
    private final String url;
    private final ApiClient.ApiCallback callback;
    private final int timeout;

    public ApiRequestTask(String url, String body, ApiClient.ApiCallback callback, int timeout) {
        this.callback = callback;
        this.body = body;
        this.url = url;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // The request is sent even without a callback; the reply is then simply dropped.
        String result = HttpHelper.postJson(url, body, timeout);
        if (callback != null) {
            JSONObject resultJSONObject = null;
            try {
                resultJSONObject = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 响应无法解析为 JSON 时按失败处理
            if (resultJSONObject == null) {
                // Text that does not parse as JSON goes to onError unchanged.
                callback.onError(result);
                return;
            }
            // optInt gives 0 when the field is missing, so only an explicit status of 200 counts
            // as success.
            if (resultJSONObject.optInt(decodeXorText("", 17)) == 200) {
                // optString gives "" for a missing field, so onSuccess can receive an empty
                // string.
                callback.onSuccess(resultJSONObject.optString(decodeXorText("", 79)));
            } else {
                callback.onError(resultJSONObject.optString(decodeBase64Xor("")));
            }
        }
    }

    /**
     * Each pair of characters, looked up in the alphabet string, gives one byte; the first byte is
     * XORed with 0x4c and each later one with the byte stored before it and k. For key 17, k =
     * 0x11 ^ 0x2f = 0x3e. Null on any exception.
     */
    private static String decodeXorText(String encoded, int key) {
        try {
            byte[] data = new byte[encoded.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int index = i * 2;
                data[i] = (byte) (("".indexOf(encoded.charAt(index)) << 4) |
                        ("".indexOf(encoded.charAt(index + 1))));
            }
            byte k = (byte)(key ^ 0x2f);
            int len = data.length;
            data[0] ^= 0x4c;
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

    /**
     * Base64 decode, then XOR with the key bytes repeated; null on any exception.
     */
    private static String decodeBase64Xor(String encoded) {
        try {
            final byte[] codes = Base64.decode(encoded, Base64.DEFAULT);
            final byte[] key = "".getBytes();
            for (int i = 0; i < codes.length; i++) {
                codes[i] ^= key[i % key.length];
            }
            return new String(codes,"");
        } catch (Exception e) {
            return null;
        }
    }
}
