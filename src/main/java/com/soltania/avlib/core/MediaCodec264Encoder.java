/*
 * Wraps one shared hardware H.264 encoder from the platform MediaCodec API. During construction it
 * picks the first AVC encoder on the device and a YUV420 color format. init then creates,
 * configures and starts the codec for a given size and frame rate. onEncode queues each raw frame
 * and drains all ready output, handing every buffer to the listener and posting its bytes to the
 * native layer. startEncoder sets the time base for generated timestamps, and release frees the
 * codec so init can run again.
 */
package com.soltania.avlib.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.soltania.avlib.utils.L;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder based on the MediaCodec API.
 */
public class MediaCodec264Encoder {

    // encoder cache info.
    private Handler handler;
    /**
     * Null until init succeeds and again after release; onEncode does nothing while it is null.
     */
    private MediaCodec codec;
    /**
     * Chosen by selectColorFormat during field initialization; configureEncoder creates the codec
     * by this encoder's name.
     */
    private MediaCodecInfo vmci;
    /**
     * Reused for every dequeued output buffer, so its fields hold only until the next dequeue.
     */
    private MediaCodec.BufferInfo vebi = new MediaCodec.BufferInfo();
    private boolean encoding;

    // color supported by codec
    private int vcolor = selectColorFormat();

    /**
     * Created lazily by getInstance and never reset, so release leaves the same object to be
     * initialized again.
     */
    private static MediaCodec264Encoder instance;
    private MediaCodecEncoderListener encoderListener;
    /**
     * Microsecond time base set by startEncoder; getPts measures from it.
     */
    private long startTimeUs;

    /**
     * The first call constructs the encoder, which runs the codec search and creates a Handler on
     * the calling thread's Looper, so that thread must have one.
     */
    public static MediaCodec264Encoder getInstance() {
        if (instance == null) {
            instance = new MediaCodec264Encoder();
        }
        return instance;
    }

    private MediaCodec264Encoder() {
        this.handler = new Handler();
    }

    /**
     * find the right codec
     */
    private MediaCodecInfo findEncoder(String name) {
        // Scans the device codec list in order and returns the first match, so the result follows
        // the order the platform reports codecs.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            // From Android 10 on, one specific hardware AVC encoder is skipped on one specific
            // device model, so the search falls through to a later encoder.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(mediaCodecInfo.getCanonicalName().equals("c2.qti.avc.encoder")) {
                    if(Build.MODEL.equals("Pixel 3a")) {
                        continue;
                    }
                }
            }

            String[] types = mediaCodecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    // A null name accepts the first AVC encoder; otherwise the codec name must
                    // contain the given text.
                    if (name == null) {
                        return mediaCodecInfo;
                    }

                    if (mediaCodecInfo.getName().contains(name)) {
                        return mediaCodecInfo;
                    }
                }
            }
        }

        // Null when no encoder lists the AVC type.
        return null;
    }

    public int getColorFormat() {
        return this.vcolor;
    }

    /**
     * Microseconds since startEncoder, e.g. a start at 5,000,000 and a current time of 5,040,000
     * give 40,000.
     */
    public long getPts() {
        return System.nanoTime() / 1000 - startTimeUs;
    }

    /**
     * Configures the encoder for the given size and frame rate.
     */
    public MediaFormat init(int width, int height, int fps) {
        // Cleared here and set only by startEncoder, so a fresh init reports not encoding until
        // started; the returned format is null if codec creation fails.
        encoding = false;
        return configureEncoder(width, height, fps);
    }

    public boolean isEncoding() {
        return encoding;
    }

    /**
     * Encodes a raw frame and forwards the encoded output.
     */
    public void onEncode(final byte[] data, long pts) {
        // A pts of -1 asks for a timestamp from getPts; any other value is passed on as given, in
        // microseconds.
        pts = pts == -1 ? getPts() : pts;

        try {
            if (codec == null) {
                return;
            }
            ByteBuffer[] inBuffers = codec.getInputBuffers();
            ByteBuffer[] outBuffers = codec.getOutputBuffers();

            // Waits with no timeout for a free input buffer, so this call blocks until the codec
            // can take the frame.
            int inBufferIndex = codec.dequeueInputBuffer(-1);
            if (inBufferIndex >= 0) {
                ByteBuffer bb = inBuffers[inBufferIndex];
                bb.clear();
                // The whole array is copied, so data must fit the codec input buffer and match the
                // configured size and color format.
                bb.put(data, 0, data.length);
                codec.queueInputBuffer(inBufferIndex, 0, data.length, pts, 0);
            }

            // Drains every output buffer ready now without waiting; output can lag input, so a
            // frame's bytes may come out in a later call.
            while (true) {
                // A zero timeout returns a negative code at once when nothing is ready, which ends
                // the loop.
                int outBufferIndex = codec.dequeueOutputBuffer(vebi, 0);
                if (outBufferIndex >= 0) {
                    ByteBuffer bb = outBuffers[outBufferIndex];
                    if (this.encoderListener != null) {
                        // The duplicate gives the listener its own position and limit, untouched
                        // by the slicing below; the bytes are shared and valid only until the
                        // buffer is released.
                        this.encoderListener.onFrameEncoded(bb.duplicate(), vebi);
                    }

                    // Buffers under four bytes are not posted; the rest are copied out from offset
                    // to offset plus size.
                    if (vebi.size >= 4) {
                        bb.position(vebi.offset);
                        bb.limit(vebi.offset + vebi.size);

                        byte[] frame = new byte[bb.remaining()];
                        bb.get(frame, 0, frame.length);
                        // The native layer takes milliseconds, e.g. 1,234,567 microseconds become
                        // 1234.
                        NativeCalls.postVideoEncodedFrame(frame,(int)(vebi.presentationTimeUs / 1000));
                    }

                    // Hands the buffer back to the codec, after which the listener's duplicate
                    // must not be read.
                    codec.releaseOutputBuffer(outBufferIndex, false);
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
            // Any error is printed and the frame dropped instead of propagating to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Repeat calls find codec null and only clear the encoding flag.
     */
    public void release() {
        encoding = false;
        if (codec != null) {
            L.LOG("stop vencoder");
            codec.stop();
            codec.release();
            codec= null;
            // The listener is cleared only when a codec existed, so a later session must set it
            // again.
            this.encoderListener =  null;
            handler.removeCallbacks(null);
        }
    }

    public void setEncoderListener(MediaCodecEncoderListener listener) { this.encoderListener = listener; }

    /**
     * Call after init; resetting the time base makes getPts restart near zero.
     */
    public void startEncoder() {
        encoding = true;
        this.startTimeUs = System.nanoTime() / 1000;
    }

    private MediaFormat configureEncoder(int width, int height, int fps) {
        L.LOG("create vencoder " + width + " x " + height + " fps: " + fps);
        try {
            // Uses the encoder chosen during construction rather than searching again.
            codec = MediaCodec.createByCodecName(vmci.getName());
        } catch (IOException e) {
            L.LOG("create vencoder failed.");
            e.printStackTrace();
            codec = null;
            // On failure init returns null and codec stays null, so onEncode ignores frames.
            return null;
        }

        MediaFormat vformat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        vformat.setInteger(MediaFormat.KEY_COLOR_FORMAT, vcolor);
        vformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        // Takes the native layer's video bitrate as set at configuration time.
        vformat.setInteger(MediaFormat.KEY_BIT_RATE, NativeCalls.getVideoBitrate());
        vformat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Requests a key frame every second.
        vformat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        codec.configure(vformat, null, null , MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Started here, so the codec takes input before startEncoder, which only changes the flag
        // and the timestamp base.
        codec.start();
        L.LOG("create vencoder success");

        return vformat;
    }

    /**
     * Runs from the vcolor field initializer, before the constructor body, and sets vmci as a side
     * effect.
     */
    private int selectColorFormat() {
        vmci = findEncoder(null);
        MediaCodecInfo.CodecCapabilities vcc = vmci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        int matchedColorFormat = 0;
        for (int i = 0; i < vcc.colorFormats.length; i++) {
            int cf = vcc.colorFormats[i];
            // Keeps the largest format within the planar to semi-planar YUV420 range, so a codec
            // offering both yields semi-planar and none in range leaves 0.
            if (cf >= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar &&
                    cf <= MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                if (cf > matchedColorFormat) {
                    matchedColorFormat = cf;
                }
            }
        }

        return matchedColorFormat;
    }
}
