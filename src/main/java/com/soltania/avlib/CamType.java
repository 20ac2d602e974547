package com.soltania.avlib;

/**
 * Camera a CameraStreamer starts with: the main (back) one or the front one.
 */
public enum CamType {
    /**
     * ordinal() gives MAIN 0 and FRONT 1, so the order matters.
     */
    MAIN, FRONT
}
