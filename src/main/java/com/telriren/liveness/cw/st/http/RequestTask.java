/*
 * Runnable queued by RequestExecutor that performs one multipart POST on the pool thread and hands
 * the outcome to the callback. The JSON text from HttpHelper.postMultipart is parsed, then a
 * status number and a result string are read under keys produced by the private decoders; 200
 * selects onSuccess and any other status onError. With a null callback the request is still sent
 * but the response is dropped.
 */
package com.telriren.liveness.cw.st.http;

import android.util.Base64;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RequestTask implements Runnable {
    private final String url;
    private final Map<String, RequestPart> params;
    private final ApiClient.ApiCallback callback;
    /**
     * Milliseconds, passed through for both connect and read timeouts.
     */
    private final int timeout;

    public RequestTask(String url, Map<String, RequestPart> params, ApiClient.ApiCallback callback, int timeout) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // Blocks the pool thread until the exchange ends; network and I/O failures arrive as JSON
        // text rather than exceptions.
        String response = HttpHelper.postMultipart(url, params, this.timeout);
        if (callback != null) {
            JSONObject json;
            try {
                // If the text cannot be parsed, onError gets a decoded prefix plus the parse
                // message, and return keeps the status branches from running.
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(decodeBase64Xor("") + e.getMessage());
                return;
            }
            // optInt yields 0 when the key is missing or not numeric, which falls into the onError
            // branch.
            int status = json.optInt(decodeXor("", 0x36));
            if (status == 200) {
                callback.onSuccess(json.optString(decodeXor("", 0x68)));
            } else {
                // The second optString argument is the fallback when the message key is absent: a
                // decoded prefix followed by the status number, e.g. status 404 appends "404".
                callback.onError(json.optString(decodeBase64Xor(""), decodeBase64Xor("") + status));
            }
        }
    }

    // Decodes a hex string whose bytes are chained with XOR against the previous byte
    private static String decodeXor(String x, int y) {
        try {
            int n = x.length() / 2;

            char[] chars = x.toCharArray();

            byte[] a = new byte[n];

            // Each character pair becomes one byte, high four bits from the first character's
            // lookup position and low four from the second.
            for (int i = 0; i < n; i++) {
                int i2 = i * 2;
                int a2 = "".indexOf(chars[i2]) << 4;
                int a3 = "".indexOf(chars[i2 + 1]);
                a[i] = (byte) (a2 | a3);
            }

            // XOR with 0 leaves y unchanged, so k2 equals the low byte of y.
            byte k2 = (byte) (y ^ 0);

            a[0] ^= 0x53;
            byte temp = a[0];

            // Each later byte is XORed with the previous encoded byte and k2; temp keeps that
            // encoded byte because a[i] is overwritten.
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

    // Decodes a Base64 string XORed with a repeating key
    private static String decodeBase64Xor(String x) {
        try {
            // Flag 0 is Base64.DEFAULT; every decoded byte is then XORed with the key byte at i
            // modulo the key length, so with a 3-byte key byte 4 uses key byte 1.
            byte[] bts = Base64.decode(x, 0);
            byte[] key = "".getBytes();
            int keyLen = key.length;
            for (int i = 0, s = bts.length; i < s; i++) {
                bts[i] ^= key[i % keyLen];
            }
            return new String(bts, "");
        } catch (Exception e) {
            // Any failure returns null without printing anything.
            return null;
        }
    }
}
