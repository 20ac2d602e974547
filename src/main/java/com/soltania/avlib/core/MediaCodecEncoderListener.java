/*
 * Callback receiving each buffer with its offset, size, timestamp and flags.
 */
package com.soltania.avlib.core;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface MediaCodecEncoderListener {
    void onFrameEncoded(ByteBuffer frame, MediaCodec.BufferInfo info);
}
