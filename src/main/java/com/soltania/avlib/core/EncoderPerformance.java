package com.soltania.avlib.core;

/**
 * Performance of the video encoder
 */
public enum EncoderPerformance {
    /**
     * Encoder performance levels.
     */
    HIGH, MEDIUM1, MEDIUM2, LOW
}
