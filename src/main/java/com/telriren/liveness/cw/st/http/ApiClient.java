/*
 * Assembles the SDK's HTTP requests. Three methods fill a map of RequestPart form fields and pass
 * it to RequestExecutor.submitMultipart with the timeout read from the TDLiveness options at call
 * time, while postJson builds a JSON body and passes it to RequestExecutor.submitPost. No method
 * returns a result; the ApiCallback is handed on with each request. setBaseUrl writes the static
 * ErrorCodes.baseUrl that postJson reads, so it has to be called before postJson. Field names and
 * log text come from the private decoding helpers.
 */
package com.telriren.liveness.cw.st.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telriren.liveness.cw.api.TDLiveness;
import com.telriren.liveness.cw.api.messages.ErrorCodes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {
    /**
     * 设置基础链接地址
     * @param baseUrl 链接地址
     */
    public static void setBaseUrl(String baseUrl) {
        // Process-wide static; the last value set applies to every later postJson.
        ErrorCodes.baseUrl = baseUrl;
    }

    /**
     * 表单请求
     * @param url 端点
     * @param appId 租户身份标识
     * @param sessionId 会话编号
     * @param callback 请求监听
     */
    public static void postForm(String url, String appId, String sessionId, final ApiCallback callback) {
        Log.d(decodeXorText("", 45), decodeBase64Xor("") + url);
        // A HashMap keeps no field order, and putting an existing key replaces its part.
        Map<String,RequestPart> formData = new HashMap<String, RequestPart>();
        formData.put(decodeBase64Xor(""), RequestPart.ofString(appId));
        formData.put(decodeBase64Xor(""), RequestPart.ofString(sessionId));
        // The map prints each RequestPart through its toString, so binary parts are logged by
        // length rather than content.
        Log.d(decodeBase64Xor(""), decodeBase64Xor("") + formData);
        RequestExecutor.submitMultipart(url, formData, TDLiveness.getOption().getHttpTimeout(), callback);
    }

    /**
     * 带二进制数据的表单请求
     * @param url 端点
     * @param appId 租户身份标识
     * @param sessionId 会话编号
     * @param params 请求参数
     * @param data 二进制数据
     * @param callback 请求监听
     */
    public static void postMultipart(
                                     String url,
                                     String appId,
                                     String sessionId,
                                     String params,
                                     byte[] data,
                                     final ApiCallback callback) {
        Log.d(decodeXorText("", 6), decodeBase64Xor("") + url);
        Map<String,RequestPart> formData = new HashMap<String, RequestPart>();
        formData.put(decodeXorText("", 1), RequestPart.ofString(appId));
        formData.put(decodeXorText("", 122), RequestPart.ofString(sessionId));
        formData.put(decodeBase64Xor(""), RequestPart.ofString(params));
        // ofBinary gives this part a file name built from the current time.
        formData.put(decodeBase64Xor(""), RequestPart.ofBinary(data));
        Log.d(decodeXorText("", 109), decodeBase64Xor("") + formData);
        RequestExecutor.submitMultipart(url, formData, TDLiveness.getOption().getHttpTimeout(), callback);
    }

    /**
     * 带可选字段的表单请求，apiKey 为空时不提交该字段
     * @param url 端点
     * @param appId 租户身份标识
     * @param apiKey 可选请求参数
     * @param params 请求参数
     * @param calibrationImage 二进制数据
     * @param callback 请求监听
     */
    public static void postOptionalFile(
                                        String url,
                                        String appId,
                                        String apiKey,
                                        String params,
                                        byte[] calibrationImage,
                                        final ApiCallback callback) {
        Log.d(decodeBase64Xor(""), decodeXorText("", 112) + url);
        Map<String,RequestPart> formData = new HashMap<String, RequestPart>();
        formData.put(decodeXorText("", 47), RequestPart.ofString(params));
        formData.put(decodeXorText("", 80), RequestPart.ofString(appId));
        // TextUtils.isEmpty treats null and "" alike, so either leaves the field out instead of
        // sending it empty.
        if(!TextUtils.isEmpty(apiKey)) {
            formData.put(decodeBase64Xor(""), RequestPart.ofString(apiKey));
        }
        formData.put(decodeXorText("", 115), RequestPart.ofBinary(calibrationImage));
        Log.d(decodeXorText("", 103), decodeBase64Xor("") + formData);
        RequestExecutor.submitMultipart(url, formData, TDLiveness.getOption().getHttpTimeout(), callback);
    }

    /**
     * 以 JSON 提交数据，json 为空时不发送
     * @param flag 状态标识
     * @param issuer 签发单位
     * @param timestamp 时间标识
     * @param sign 签名
     * @param json 填入链接地址的字符串
     * @param callback 请求监听
     */
    public static void postJson(final int flag, final String issuer, final String timestamp, final String sign, final String json, final ApiCallback callback) {
        // The whole string, base address included, goes through String.format, so the suffix needs
        // a placeholder for json and any '%' in the base address is read as a format sign.
        String url = ErrorCodes.baseUrl + ErrorCodes.SUFFIX_URL;
        // With null or empty json nothing is sent and the callback is never called.
        if (!TextUtils.isEmpty(json)) {
            final String formattedUrl = String.format(url, json);
            JSONObject jsonObject = new JSONObject();
            // Each put in the chain returns the same object; if one throws, the later fields are
            // skipped, the error is printed and the partial body is still sent.
            try {
                jsonObject.put(decodeXorText("", 49), timestamp)
                        .put(decodeBase64Xor(""), flag)
                        .put(decodeXorText("", 57), issuer)
                        .put(decodeXorText("", 77), TDLiveness.getSDKVersion())
                        .put(decodeXorText("", 25), decodeXorText("", 81))
                        .put(decodeXorText("", 2), sign);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            RequestExecutor.submitPost(formattedUrl, jsonObject.toString(), TDLiveness.getOption().getHttpTimeout(), callback);
        }
    }

    /**
     * Each pair of characters, looked up in the alphabet string, gives one byte; the first byte is
     * XORed with 0x1f and every later one with the stored byte before it and k. For key 45, k =
     * 0x2d ^ 0x11 = 0x3c. Returns null after printing any exception.
     */
    private static String decodeXorText(String encoded, int key) {
        try {
            byte[] data = new byte[encoded.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int index = i * 2;
                data[i] = (byte) (("".indexOf(encoded.charAt(index)) << 4) |
                        ("".indexOf(encoded.charAt(index + 1))));
            }
            byte k = (byte)(key ^ 0x11);
            int len = data.length;
            data[0] ^= 0x1f;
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
     * Base64 decoding followed by a repeating-key XOR; null on any exception.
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

    /**
     * In ApiRequestTask, onSuccess receives a field of a reply whose status is 200, and onError
     * receives either another field or the raw reply text when it is not JSON.
     */
    public interface ApiCallback {
        /**
         * 调用成功回调
         * @param response 响应数据
         */
        void onSuccess(String response);

        /**
         * 调用失败回调
         * @param error 错误信息
         */
        void onError(String error);
    }
}
