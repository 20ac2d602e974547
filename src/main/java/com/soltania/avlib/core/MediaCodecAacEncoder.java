/*
 * Builds a stereo 44.1 kHz AAC format for a given bitrate and hands raw PCM samples, unencoded, to
 * a listener as codec-style buffers. No codec is created here; one shared instance comes lazily
 * from getInstance.
 */
package com.soltania.avlib.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaCodecAacEncoder {

    /**
     * for audio,
     *      ASAMPLERATE: audio sample rate.
     */
    public final static String ACODEC = "audio/mp4a-latm";
    public final static int ASAMPLERATE = 44100;

    private static MediaCodecAacEncoder instance;

    private MediaCodecEncoderListener encoderListener;

    private MediaCodecAacEncoder() {
    }

    private MediaFormat buildFormat(int bitrate) {
        // Two channels at the fixed sample rate, using the standard AAC MIME type.
        MediaFormat aformat = MediaFormat.createAudioFormat(ACODEC, ASAMPLERATE, 2);
        aformat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        aformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        return aformat;
    }

    // copies the buffer contents into a new buffer
    public static ByteBuffer cloneBuff(ByteBuffer src) {
        // Copies from position zero up to the source limit, leaves the source rewound to zero, and
        // flips the copy for reading; e.g. a wrapped 2048-byte array gives a copy with position 0
        // and limit 2048.
        ByteBuffer dst = ByteBuffer.allocate(src.capacity());
        src.rewind();
        dst.put(src);
        src.rewind();
        dst.flip();
        return dst;
    }

    public static MediaCodecAacEncoder getInstance() {
        if (instance == null) {
            instance = new MediaCodecAacEncoder();
        }
        return instance;
    }

    public MediaFormat init(int bitrate) {
        return buildFormat(bitrate);
    }

    public void onEncode(final byte[] pcmSample, long timeStampMs) {

        // The listener receives a copy, so it may keep it after pcmSample is reused.
        ByteBuffer bb = ByteBuffer.wrap(pcmSample);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;
        info.size = pcmSample.length;
        // Milliseconds become microseconds, e.g. 25 gives 25000.
        info.presentationTimeUs = timeStampMs * 1000;
        info.flags = 0;

        if (this.encoderListener != null) {
            this.encoderListener.onFrameEncoded(cloneBuff(bb), info);
        }
    }

    public void setEncoderListener(MediaCodecEncoderListener listener) {
        this.encoderListener = listener;
    }
}
