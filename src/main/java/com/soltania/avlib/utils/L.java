package com.soltania.avlib.utils;

import android.util.Log;

/**
 * Library log; RtmpWrapper.init turns it on or off.
 */
public class L {
    /**
     * False until setEnabled(true), so LOG drops messages by default.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void LOG(String msg) {
        if (enabled) {
            Log.d("avlib", msg);
        }
    }
}
