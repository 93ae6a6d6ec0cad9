package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.STResult;

public final class StResultFactory {
    private StResultFactory() {
    }

    public static final native STResult a(int code);

    public static final native STResult a(int code, String message);

    public static final native STResult a(int code, String message, String extra);

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

    public static final StResultFactory INSTANCE = new StResultFactory();
    /**
     * Built with the STResult constructor instead of a native call; not final, so any code can
     * replace it.
     */
    public static STResult unsupportedArchResult = new STResult(1020, "unsupported system arch", "");

}
