/*
 * Holds one multipart form field as a type tag plus its value. The private constructor is reached
 * only through ofString, which sets just the text, and ofBinary, which sets the bytes and a
 * generated file name, so FILE_PATH is never produced here. The byte array is stored and returned
 * as the same reference, not copied. toString gives the log form that ApiClient prints.
 */
package com.telriren.liveness.cw.st.http;

import android.util.Base64;

public class RequestPart {
    public enum FieldType {
        STRING, FILE_PATH, BINARY;

        public static FieldType[] allTypes() {
            // Callers get their own array, so changing it does not affect the enum.
            return values().clone();
        }
    }

    private final FieldType type;
    private final String stringValue;
    /**
     * Set only for BINARY parts; null for STRING ones.
     */
    private final byte[] binaryValue;
    /**
     * For BINARY parts this holds the generated file name, not a path on disk; null for STRING
     * parts.
     */
    private final String filePath;

    // 私有构造函数
    private RequestPart(FieldType type, String stringValue, byte[] binaryValue, String filePath) {
        this.type = type;
        this.stringValue = stringValue;
        this.binaryValue = binaryValue;
        this.filePath = filePath;
    }

    // 创建字符串字段的工厂方法
    public static RequestPart ofString(String value) {
        return new RequestPart(FieldType.STRING, value, null, null);
    }

    // 创建二进制数据字段的工厂方法，文件名中带当前时间戳
    public static RequestPart ofBinary(byte[] data) {
        // The name embeds the current time in milliseconds, so two parts made in the same
        // millisecond get the same name.
        String fileName = decodeBase64Xor("") + System.currentTimeMillis() + decodeBase64Xor("");
        return new RequestPart(FieldType.BINARY, null, data, fileName);
    }

    // Getter方法
    public FieldType getType() {
        return type;
    }

    public String getStringValue() {
        return stringValue;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public String getFilePath() {
        return filePath;
    }

    // 格式化展示
    @Override
    public String toString() {
        // A null text value prints a placeholder, and binary data prints only its length, so log
        // lines never include the raw bytes.
        return decodeXorText("", 63) + decodeBase64Xor("") + type +
               decodeXorText("", 105) + decodeBase64Xor("") +
                (stringValue != null ? stringValue : decodeXorText("", 124)) + decodeBase64Xor("") +
                decodeXorText("", 56) +
                (binaryValue != null ? decodeBase64Xor("") + binaryValue.length + decodeBase64Xor("") : decodeBase64Xor("")) + decodeBase64Xor("") +
                decodeBase64Xor("") +
                (filePath != null ? filePath : decodeBase64Xor("")) + decodeBase64Xor("");
    }

    /**
     * Each pair of characters, looked up in the alphabet string, gives one byte; the first byte is
     * XORed with 0x5f and every later one with the byte stored before it and k. For key 63, k =
     * 0x3f ^ 0x5d = 0x62. Null on any exception.
     */
    private static String decodeXorText(String encoded, int key) {
        try {
            byte[] data = new byte[encoded.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int index = i * 2;
                data[i] = (byte) (("".indexOf(encoded.charAt(index)) << 4) |
                        ("".indexOf(encoded.charAt(index + 1))));
            }
            byte k = (byte)(key ^ 0x5d);
            int len = data.length;
            data[0] ^= 0x5f;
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
     * Base64 decode, then a repeating XOR with the key bytes; null on any exception.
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
