/*
 * Logging helpers. The message and throwable overloads all end in LOG(tag, message), which
 * discards its input, so nothing is written anywhere.
 */
package com.soltania.live.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

public class TLogger {
    private static String unknownExceptionMessage = "Unknown exception";

    public static void LOG(String message){
        LOG("com.soltania.live", message);
    }

    /**
     * Prints the full stack trace into an in-memory writer and returns it as a string; any failure
     * returns the fixed unknown-exception text instead.
     */
    private static String stackTraceToString(Throwable e) {
        try {
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            e.printStackTrace(w);
            w.close();
            return cw.toString();
        } catch (Exception ex) {
            return unknownExceptionMessage;
        }
    }

    public static void LOG(Throwable e){
        // A null throwable logs the fixed text instead of throwing.
        String stackTrace = e == null ? unknownExceptionMessage : stackTraceToString(e);
        LOG(stackTrace);
    }

    public static void LOG(String tag, String message){
        // Output is disabled; messages are discarded.
    }
}
