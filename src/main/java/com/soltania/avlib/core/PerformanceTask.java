package com.soltania.avlib.core;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;

import com.soltania.avlib.utils.L;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Measures how fast the device's H.264 encoder is: a separate encoder instance encodes test frames
 * on a background thread, and the frames per second it reached is the performance level.
 */
public class PerformanceTask {

    /**
     * Each test frame is YUV420 at 12 bits per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
     */
    private static final int TEST_WIDTH = 640, TEST_HEIGHT = 480, TEST_FRAMES = 30;

    public interface IPerformanceListener {
        void onPerformanceTestStarted();

        /**
         * @param perfLevel frames per second encoded at 640x480; see getPerformance.
         */
        void onPerformanceTestCompleted(int perfLevel);
    }

    private volatile boolean cancelled;
    private Thread thread;

    public PerformanceTask(Context context) {
        // The test needs nothing from the context; the encoder is found through MediaCodecList.
    }

    /**
     * Levels by the pixel rate the encoder reached: HIGH keeps up with 1280x720 at 30 fps,
     * MEDIUM1 with 1024 wide, MEDIUM2 with 600 wide; anything slower is LOW.
     */
    public static EncoderPerformance getPerformance(int perfLevel) {
        if (perfLevel >= 90) {
            return EncoderPerformance.HIGH;
        } else if (perfLevel >= 60) {
            return EncoderPerformance.MEDIUM1;
        } else if (perfLevel >= 30) {
            return EncoderPerformance.MEDIUM2;
        }
        return EncoderPerformance.LOW;
    }

    /**
     * Both listener calls are posted to the handler; nothing is reported after cancel.
     */
    public void checkPerformance(Handler handler, IPerformanceListener listener) {
        handler.post(() -> {
            if (!cancelled) {
                listener.onPerformanceTestStarted();
            }
        });
        // Read on the caller's thread, so the test uses the same color format as the streaming
        // encoder.
        int colorFormat = MediaCodec264Encoder.getInstance().getColorFormat();
        // The test can block for about five seconds, so it stays off the handler's thread.
        thread = new Thread(() -> {
            int fps = measure(colorFormat);
            L.LOG("PERF: encoder test " + fps + " fps");
            handler.post(() -> {
                if (!cancelled) {
                    listener.onPerformanceTestCompleted(fps);
                }
            });
        });
        thread.start();
    }

    /**
     * May be called before checkPerformance or more than once. The interrupt wakes a blocked
     * thread, and the loop stops on the flag.
     */
    public void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private int measure(int colorFormat) {
        MediaCodec codec = null;
        try {
            // With no H.264 encoder, findEncoder returns null, this throws, and the result is 0
            // fps.
            codec = MediaCodec.createByCodecName(findEncoder().getName());
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, TEST_WIDTH, TEST_HEIGHT);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1024000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // Two noise frames in turn, so every frame differs from the one before.
            byte[][] frames = new byte[2][TEST_WIDTH * TEST_HEIGHT * 3 / 2];
            // The fixed seed makes every run encode the same content, so results compare across
            // runs.
            Random random = new Random(1);
            random.nextBytes(frames[0]);
            random.nextBytes(frames[1]);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int queued = 0, encoded = 0;
            long start = System.nanoTime();
            // Ends after five seconds even if the encoder stalls; the rate then comes from what
            // was encoded so far.
            long deadline = start + 5000000000L;
            while (encoded < TEST_FRAMES && !cancelled && System.nanoTime() < deadline) {
                // Each test frame is queued once; after that the loop only drains output.
                if (queued < TEST_FRAMES) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer bb = codec.getInputBuffer(in);
                        bb.clear();
                        bb.put(frames[queued % 2]);
                        // Timestamps are spaced for 30 fps; for example, frame 3 is at 100000 us.
                        codec.queueInputBuffer(in, 0, frames[0].length, queued * 1000000L / 30, 0);
                        queued++;
                    }
                }
                // No wait while input remains, so queueing is not held up; after the last input,
                // each try waits 10 ms.
                int out = codec.dequeueOutputBuffer(info, queued < TEST_FRAMES ? 0 : 10000);
                if (out >= 0) {
                    // Codec configuration output holds no frame and is not counted.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        encoded++;
                    }
                    codec.releaseOutputBuffer(out, false);
                }
            }
            // At least 1 ms, so the division cannot be by zero. For example, 30 frames in 500 ms
            // give 60 fps.
            long elapsedMs = Math.max(1, (System.nanoTime() - start) / 1000000);
            return (int) (encoded * 1000L / elapsedMs);
        } catch (Exception e) {
            // Any codec failure reads as 0 fps, which getPerformance maps to LOW.
            e.printStackTrace();
            return 0;
        } finally {
            if (codec != null) {
                codec.release();
            }
        }
    }

    private static MediaCodecInfo findEncoder() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return info;
                }
            }
        }
        return null;
    }
}
