package com.soltania.live;

/**
 * App wide timings
 */

public class Constants {
    /** Tick of the live timer, in milliseconds. */
    public static final long TIME_BROADCAST_INTERVAL = 1000;
    /** Length of the screen stream's preparing countdown, in milliseconds (read by ScreenStreamerService). */
    public static final int TIME_PREPARING = 10000;
}
