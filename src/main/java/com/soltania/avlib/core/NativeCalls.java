/*
 * Declares the JNI entry points of the native streaming core, each implemented in the libraries
 * loaded below.
 */
package com.soltania.avlib.core;

import android.content.Context;

public class NativeCalls {
    static {
        System.loadLibrary("sffcore");
        System.loadLibrary("avrtmp");
        System.loadLibrary("avffplayer");
        System.loadLibrary("onixavlib");
    }

    /**
     * Extern methods
     */
    public static native void iP(Context context);
    public static native int setStreamConfig(int width, int height);
    public static native  int init(boolean logEnabled);
    public static native int destroy();
    public static native int isAudioEnabled();
    public static native int startCameraStream(String url, int remoteSource, Context context, int semiPlanar);
    public static native int startGoproStream(String url, int remoteSource, Context context, int semiPlanar);
    public static native int startScreenStream(String url, Context context);
    public static native int enableAudio(int enable);
    public static native int setAudioBitrate(int bitrate);
    public static native int setVideoBitrate(int bitrate);
    public static native int setVideoEncoderFps(int fps);
    public static native int postVideoFrame(byte[] data, long timestamp, int width, int height);
    /**
     * Takes encoded H.264 bytes with a millisecond timestamp, as MediaCodec264Encoder sends them.
     */
    public static native int postVideoEncodedFrame(byte[] data, int timestamp);
    public static native int postAudioFrame(byte[] data);
    public static native int getAudioBitrate();
    public static native int getStreamerStatus();
    /**
     * MediaCodec264Encoder reads this once when configuring its codec, so a later setVideoBitrate
     * does not change an already configured encoder.
     */
    public static native int getVideoBitrate();
    public static native int getCurrentVideoFps();
    public static native int stopStream();
}
