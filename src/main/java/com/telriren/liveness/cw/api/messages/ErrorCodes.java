/*
 * Maps numeric error codes to message strings and holds a few message and URL constants, all kept
 * in encoded form and decoded at run time. The static fields are decoded once when the class
 * initializes, while messageForCode decodes its message anew on every call. The String overload
 * parses its argument and hands the number to the int overload, which picks a message for each
 * known code and otherwise returns a default text with the code appended. Two private decoders
 * serve all of these: one reads hex text and takes a key from the caller, the other reads Base64
 * text and applies a fixed repeating key.
 */
package com.telriren.liveness.cw.api.messages;

import android.util.Base64;

/**
 * Simple Error Codes
 */

public class ErrorCodes {
    public static final String firstMessage = decodeWithKey("",
            60);
    public static final String secondMessage = decodeWithKey("", 69);
    public static final String defaultBaseUrl = decodeWithKey("", 105);
    public static final String fourthMessage = decodeBase64Xor("");
    /**
     * Public and non-final, so other code can replace it at run time while defaultBaseUrl keeps
     * the value decoded at class load.
     */
    public static String baseUrl = ErrorCodes.defaultBaseUrl;
    /**
     * Also public and non-final, so its value can change after class initialization.
     */
    public static String fallbackMessage = decodeWithKey("",
            73);
    public static final String lastMessage = decodeBase64Xor("");
    public static final String SUFFIX_URL = decodeBase64Xor("");

    public static String messageForCode(String code) {
        // -1 remains whenever parsing throws (null, empty, non-numeric or out of int range), and
        // since no case matches -1 such input ends in the default branch, e.g. "abc" gives the
        // default text followed by "-1".
        int parsed = -1;
        try {
            parsed = Integer.parseInt(code);
        }
        catch (Throwable ignored) {
        }
        return messageForCode(parsed);
    }

    public static String messageForCode(int code) {

        // No result is cached, so every lookup pays for a full decode; case order does not affect
        // which message is chosen.
        switch (code) {
            case 50004:
                return decodeWithKey("",
                        76);
            case 50006:
                return decodeBase64Xor("");
            case 61067:
                return decodeWithKey("", 23);
            case 61068:
                return decodeBase64Xor("");
            case 618:
                return decodeWithKey("", 105);
            case 701:
                return decodeBase64Xor("");
            case 702:
                return decodeBase64Xor("");
            case 703:
                return decodeWithKey("", 9);
            case 705:
                return decodeBase64Xor("");
            case 706:
                return decodeWithKey("",
                        2);
            case 707:
                return decodeBase64Xor("");
            case 708:
                return decodeBase64Xor("");
            case 709:
                return decodeBase64Xor("");
            case 710:
                return decodeBase64Xor("");
            case 720:
                return decodeBase64Xor("");
            case 721:
                return decodeBase64Xor("");
            case 722:
                return decodeBase64Xor("");
            case 723:
                return decodeBase64Xor("");
            case 724:
                return decodeBase64Xor("");
            case 725:
                return decodeBase64Xor("");
            case 726:
                return decodeBase64Xor("");
            case 727:
                return decodeBase64Xor("");
            case 713:
                return decodeWithKey("", 75);
            case 714:
                return decodeWithKey("",
                        67);
            case 715:
                return decodeWithKey("",
                        92);
            case 716:
                return decodeWithKey("",
                        61);
            case 717:
                return decodeWithKey("", 125);
            case 718:
                return decodeWithKey("", 85);
            case 719:
                return decodeWithKey("", 14);
            case 711:
                return decodeBase64Xor("");
            case 712:
                return decodeBase64Xor("");
            case 728:
                return decodeBase64Xor("");
            case 729:
                return decodeWithKey("", 51);
            case 731:
                return decodeWithKey("", 29);
            case 732:
                return decodeBase64Xor("");
            case 744:
                return decodeWithKey("",
                        125);
            case 745:
                return decodeWithKey("", 75);
            case 746:
                return decodeWithKey("", 7);
            case 735:
                return decodeBase64Xor("");
            case 736:
                return decodeBase64Xor("");
            case 748:
                return decodeBase64Xor("");
            case 749:
                return decodeWithKey("", 74);
            case 750:
                return decodeWithKey("",
                        122);
            case 751:
                return decodeWithKey("",
                        102);
            case 752:
                return decodeWithKey("",
                        71);
            case 753:
                return decodeWithKey("",
                        3);
            case 740:
                return decodeWithKey("", 82);
            case 741:
                return decodeBase64Xor("");
            case 742:
                return decodeWithKey("",
                        46);
            case 743:
                return decodeBase64Xor("");
            case 737:
                return decodeWithKey("", 63);
            case 738:
                return decodeBase64Xor("");
            case 739:
                return decodeBase64Xor("");
            case 700:
                return decodeBase64Xor("");
            default:
                // For an unknown code such as 999 this yields the decoded default text with "999"
                // appended; if the decoder returned null, concatenation would give "null999".
                return decodeBase64Xor("") + code;

        }
    }

    // Hex-decodes the string, then undoes a chained XOR seeded with the given key
    private static String decodeWithKey(String str, int key) {
        // Stays null if any step throws, so callers receive null instead of an exception, with the
        // stack trace printed.
        String origin = null;

        try {

            // Two hex characters form one byte, so an odd trailing character is dropped, e.g. 7
            // characters give 3 bytes.
            int len = str.length() / 2;
            char chs[] = str.toCharArray();
            byte[] dataBytes = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                dataBytes[i] = (byte) (("".indexOf(chs[pos]) << 4 | "".indexOf(chs[pos + 1])));
            }

            // The caller's key is mixed with a fixed constant, e.g. key 60 gives 0x2b ^ 0x3c =
            // 0x17.
            byte okey = (byte) (0x2b ^ key);
            int wwl = dataBytes.length;
            // The first byte is unmasked with a constant alone and seeds the chain; zero-length
            // input fails here on index 0, and the catch turns that into a null result.
            byte t1 = dataBytes[0] ^= 0x4f;
            // Each later byte is XORed with the key and with the previous byte's still-encoded
            // value, which is why t2 saves it before overwriting; chaining on the decoded value
            // would produce different output.
            for (int i = 1; i < wwl; i++) {
                byte t2 = dataBytes[i];
                dataBytes[i] = ((byte) (dataBytes[i] ^ t1 ^ okey));
                t1 = t2;
            }

            // The charset is named explicitly, and an unsupported name throws into the catch,
            // leaving the result null.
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
            // Despite its name, the parameter is the Base64 text to decode; the XOR key is the
            // literal read below.
            byte[] etext = Base64.decode(key, Base64.DEFAULT);
            int l1 = etext.length;
            byte[] tpkey = "".getBytes();
            int l2 = tpkey.length;

            // The key repeats through i % l2, e.g. with a 4-byte key, byte 9 uses key byte 1.
            for (int i = 0; i < l1; i++) {
                etext[i] ^= tpkey[i % l2];
            }

            return new String(etext, "");
        }
        catch (Exception ignored) {
            // Bad Base64 or any other failure returns null silently, unlike decodeWithKey, which
            // also prints a stack trace.
            return null;
        }
    }
}
