/*
 * Loads classes and methods by names decoded at run time and calls them reflectively with a
 * Context, swallowing every failure. invokeInit and fetchSdkValue each try one decoded class and
 * method first and, if anything throws, try a second one. The private decoders follow the same
 * schemes as the message table's but use different constants. Neither public method reports which
 * attempt succeeded.
 */
package com.telriren.liveness.cw.api.reflect;

import android.content.Context;
import android.util.Base64;

import java.lang.reflect.Method;

public class ReflectHelper {

    // Hex-decodes the string, then undoes a chained XOR seeded with the given key
    private static String decodeWithKey(String str, int key) {
        String origin = null;

        try {

            int len = str.length() / 2;
            char chs[] = str.toCharArray();
            byte[] dataBytes = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                dataBytes[i] = (byte) (("".indexOf(chs[pos]) << 4 | "".indexOf(chs[pos + 1])));
            }

            // Same scheme as the message decoder but with different constants, so text encoded for
            // one class does not decode in the other; e.g. key 18 gives 0x40 ^ 0x12 = 0x52.
            byte okey = (byte) (0x40 ^ key);
            int wwl = dataBytes.length;
            byte t1 = dataBytes[0] ^= 0x57;
            for (int i = 1; i < wwl; i++) {
                byte t2 = dataBytes[i];
                dataBytes[i] = ((byte) (dataBytes[i] ^ t1 ^ okey));
                t1 = t2;
            }

            origin = new String(dataBytes, "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return origin;
    }

    // Base64-decodes the string, then XORs it with a repeating key
    private static String decodeBase64Xor(String key) {
        try {
            byte[] etext = Base64.decode(key, Base64.DEFAULT);
            int l1 = etext.length;
            byte[] tpkey = "".getBytes();
            int l2 = tpkey.length;

            for (int i = 0; i < l1; i++) {
                etext[i] ^= tpkey[i % l2];
            }

            return new String(etext, "");
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public static void invokeInit(Context con) {

        try {
            Class<?> clazz = Class.forName( decodeBase64Xor(""));
            Class<?> param1_class = Class.forName( decodeBase64Xor(""));

            Method fetch_method = clazz.getDeclaredMethod( decodeBase64Xor(""), Context.class, param1_class);
            // The target is a static method, since the receiver is null, taking a Context and a
            // second parameter whose type is also loaded by name; null is passed for that
            // parameter.
            fetch_method.invoke(null, con, null);
        }
        catch (Throwable ignored) {
            // Any Throwable from the first attempt triggers this one, including one thrown inside
            // the invoked method, so the first target may have partly run before the second is
            // called.
            try {
                Class<?> clazz = Class.forName( decodeWithKey("", 18));
                Class<?> param1_class = Class.forName( decodeBase64Xor(""));

                Method fetch_method = clazz.getDeclaredMethod( decodeWithKey("", 113), Context.class, param1_class);
                fetch_method.invoke(null, con, null);
            }
            catch (Throwable ignored2) {

            }
        }
    }

    public static String fetchSdkValue(Context con) {
        // Returned when both attempts fail; a successful call can still yield null if the target
        // returns null.
        String result = "";

        try {
            Class<?> clazz = Class.forName( decodeBase64Xor(""));
            Method fetch_method = clazz.getDeclaredMethod( decodeBase64Xor(""), Context.class);
            // A non-String return makes the cast throw, which also falls through to the second
            // attempt.
            result = (String) fetch_method.invoke(null, con);
        }
        catch (Throwable ignored) {
            try {
                Class<?> clazz = Class.forName( decodeBase64Xor(""));
                Method fetch_method = clazz.getDeclaredMethod( decodeWithKey("", 105), Context.class);
                result = (String) fetch_method.invoke(null, con);
            }
            catch (Throwable ignored2) {

            }
        }

        return result;
    }
}
