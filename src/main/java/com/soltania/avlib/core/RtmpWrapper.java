package com.soltania.avlib.core;

import android.content.Context;
import android.media.MediaCodecInfo;

import com.soltania.avlib.utils.L;

import java.util.function.IntSupplier;

/**
 * Java side of the RTMP engine: settings go to NativeCalls, the start calls run on a background
 * thread, camera frames are converted and encoded here, and connection problems reach the
 * StreamStatusListener.
 */
public class RtmpWrapper {

    public interface StreamStatusListener {
        void onConnectionFail();

        void onConnectionLost();
    }

    /**
     * Asked for the network id a stream socket should use; -1 means none. Kept for the caller;
     * this engine (librtmp) opens its socket on the default network and does not ask.
     */
    public interface SocketListener {
        int onSocketCreated(int socketFd);
    }

    private static StreamStatusListener statusListener;
    private static SocketListener socketListener;
    /**
     * True from a start call until its native start returns or stopStream runs.
     */
    private static volatile boolean preparing;
    private static volatile boolean connected;
    // Bumped by every start and stop, so a start that ends after a stop reports nothing.
    private static volatile int session;
    private static long startNanos;
    private static int streamWidth, streamHeight;

    // Lookup tables of the last frame layout: for each output pixel the index of its source
    // byte in the NV21 frame, or -1 for a black border pixel.
    private static int[] lumaMap, chromaMap;
    /**
     * Matches no layout at first, so the first frame builds the maps.
     */
    private static long mapKey = -1;
    private static byte[] yuv;

    public static void init(boolean logEnabled) {
        L.setEnabled(logEnabled);
        NativeCalls.init(logEnabled);
    }

    public static void destroy() {
        NativeCalls.destroy();
    }

    public static void enableAudio(boolean enable) {
        NativeCalls.enableAudio(enable ? 1 : 0);
    }

    public static int isAudioEnabled() {
        return NativeCalls.isAudioEnabled();
    }

    public static void setCodecVideoBitrate(int bitrate) {
        NativeCalls.setVideoBitrate(bitrate);
    }

    public static void setCodecAudioBitrate(int bitrate) {
        NativeCalls.setAudioBitrate(bitrate);
    }

    public static int getVideoBitrate() {
        return NativeCalls.getVideoBitrate();
    }

    public static int getAudioBitrate() {
        return NativeCalls.getAudioBitrate();
    }

    public static void setVideoEncoderFPS(int fps) {
        NativeCalls.setVideoEncoderFps(fps);
    }

    /**
     * Size of the camera frames given to postVideoFrame, which is also the encoder's size.
     */
    public static void setStreamVideoWidthHeight(int width, int height) {
        // Must match the camera frames, since the maps index nv21 at these dimensions.
        streamWidth = width;
        streamHeight = height;
    }

    public static void setStatusListener(StreamStatusListener listener) {
        statusListener = listener;
    }

    public static void setSocketListener(SocketListener listener) {
        socketListener = listener;
    }

    public static void startCameraStream(String url, boolean remoteSource, Context context, boolean semiPlanar) {
        start(() -> NativeCalls.startCameraStream(url, remoteSource ? 1 : 0, context, semiPlanar ? 1 : 0));
    }

    public static void startGoproStream(String url, boolean remoteSource, Context context, boolean semiPlanar) {
        start(() -> NativeCalls.startGoproStream(url, remoteSource ? 1 : 0, context, semiPlanar ? 1 : 0));
    }

    public static void startScreenStream(String url, Context context) {
        start(() -> NativeCalls.startScreenStream(url, context));
    }

    private static void start(IntSupplier nativeStart) {
        // Taken before the thread starts. The thread compares it with session to learn whether a
        // stop or a newer start came meanwhile.
        final int s = ++session;
        preparing = true;
        connected = false;
        // Audio timestamps in postAudioFrame count from here.
        startNanos = System.nanoTime();
        new Thread(() -> {
            // Blocks while connecting, hence the separate thread; a negative result is a failed
            // start.
            int result = nativeStart.getAsInt();
            L.LOG("RTMP: start returned " + result);
            if (s != session) {
                // Stopped while connecting: close what connected late, unless a new start runs.
                if (result >= 0 && !preparing) {
                    NativeCalls.stopStream();
                }
                return;
            }
            preparing = false;
            if (result < 0) {
                // Read once, so clearing the listener from another thread between the check and
                // the call does no harm.
                StreamStatusListener l = statusListener;
                if (l != null) {
                    l.onConnectionFail();
                }
            } else {
                connected = true;
            }
        }).start();
    }

    public static void stopStream() {
        // Invalidates any start still connecting; that start's thread then closes a late
        // connection itself.
        session++;
        preparing = false;
        connected = false;
        NativeCalls.stopStream();
    }

    public static boolean isStreamerPreparing() {
        return preparing;
    }

    public static int getStreamerStatus() {
        return NativeCalls.getStreamerStatus();
    }

    public static int getCurrentVideoFps() {
        return NativeCalls.getCurrentVideoFps();
    }

    /**
     * Reported once per stream, on a new thread, since the listener stops the threads that post
     * frames and waits for them.
     */
    private static synchronized void connectionLost() {
        // Together with synchronized, this reports only once when both the audio and video paths
        // see the failure.
        if (!connected) {
            return;
        }
        connected = false;
        StreamStatusListener l = statusListener;
        if (l != null) {
            new Thread(l::onConnectionLost).start();
        }
    }

    /**
     * Converts a camera NV21 frame to the encoder's YUV420 layout and encodes it; the encoder
     * hands its output to the engine (and its listener, the MP4 recording).
     * @param rotation clockwise degrees (0, 90, 180, 270); at 90 and 270 the turned picture is
     *                 scaled to fit the frame, with black bars at the sides.
     * @param frontCamera mirrors the picture left to right, as the preview shows it.
     */
    public static void postVideoFrame(byte[] nv21, long pts, int rotation, boolean frontCamera) {
        MediaCodec264Encoder encoder = MediaCodec264Encoder.getInstance();
        // Frames are dropped while the encoder is not running.
        if (!encoder.isEncoding()) {
            return;
        }
        int w = streamWidth, h = streamHeight;
        // Packs the layout: width in the high 32 bits, height from bit 3, rotation/90 in bits 1-2,
        // mirror in bit 0. For example, 1280x720, 90 degrees, front gives (1280 << 32) | 5760 | 2
        // | 1.
        long key = ((long) w << 32) | (h << 3) | (rotation / 90 << 1) | (frontCamera ? 1 : 0);
        // Maps and the output buffer are rebuilt only when the layout changes, not for every
        // frame.
        if (key != mapKey) {
            buildMaps(w, h, rotation, frontCamera);
            yuv = new byte[w * h * 3 / 2];
            mapKey = key;
        }
        // Semi-planar encoders take interleaved U,V (NV12); others take a U plane and then a V
        // plane (I420).
        boolean semiPlanar = encoder.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int frame = w * h, quarter = chromaMap.length;
        for (int i = 0; i < frame; i++) {
            int m = lumaMap[i];
            // 16 is black luma in limited range, and 128 below is neutral chroma, so borders come
            // out black.
            yuv[i] = m < 0 ? 16 : nv21[m];
        }
        for (int i = 0; i < quarter; i++) {
            int m = chromaMap[i];
            // NV21 keeps V before U in each pair.
            byte v = m < 0 ? (byte) 128 : nv21[m];
            byte u = m < 0 ? (byte) 128 : nv21[m + 1];
            if (semiPlanar) {
                yuv[frame + 2 * i] = u;
                yuv[frame + 2 * i + 1] = v;
            } else {
                yuv[frame + i] = u;
                yuv[frame + quarter + i] = v;
            }
        }
        encoder.onEncode(yuv, pts);
        // The engine closes the connection when a write fails.
        if (connected && NativeCalls.getStreamerStatus() == 0) {
            connectionLost();
        }
    }

    private static void buildMaps(int w, int h, int rotation, boolean mirror) {
        boolean turned = rotation % 180 != 0;
        int rw = turned ? h : w, rh = turned ? w : h;
        // Fit the turned picture into w x h, keeping its aspect.
        int dw = w, dh = h;
        // For example, at 1280x720 turned 90 degrees the picture is 720x1280 and fits as 405x720.
        // ox is 437, leaving bars of 437 pixels on the left and 438 on the right.
        if (rw * h <= rh * w) {
            dw = rw * h / rh;
        } else {
            dh = rh * w / rw;
        }
        int ox = (w - dw) / 2, oy = (h - dh) / 2;
        lumaMap = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int src = -1;
                if (x >= ox && x < ox + dw && y >= oy && y < oy + dh) {
                    // Position in the turned picture, scaled from the fitted area.
                    int u = (x - ox) * rw / dw, v = (y - oy) * rh / dh;
                    if (mirror) {
                        // Mirroring happens in the turned picture, so the flip is left to right as
                        // shown, whatever the rotation.
                        u = rw - 1 - u;
                    }
                    int sx, sy;
                    // Maps the turned position back into the camera frame; any rotation other than
                    // 90, 180 or 270 is taken as 0.
                    switch (rotation) {
                        case 90: sx = v; sy = h - 1 - u; break;
                        case 180: sx = w - 1 - u; sy = h - 1 - v; break;
                        case 270: sx = w - 1 - v; sy = u; break;
                        default: sx = u; sy = v;
                    }
                    src = sy * w + sx;
                }
                lumaMap[y * w + x] = src;
            }
        }
        // Each 2x2 block takes the chroma pair of the source pixel under its top left pixel.
        int cw = w / 2;
        chromaMap = new int[cw * (h / 2)];
        for (int i = 0; i < chromaMap.length; i++) {
            int m = lumaMap[(i / cw) * 2 * w + (i % cw) * 2];
            // The NV21 VU plane starts at w*h, with one row of w bytes per two luma rows and one
            // pair per two luma columns.
            chromaMap[i] = m < 0 ? -1 : w * h + (m / w / 2) * w + (m % w / 2) * 2;
        }
    }

    /**
     * Sends microphone PCM (44.1 kHz, 16 bit, mono) to the engine, which drops it when audio is
     * off, and to the AAC encoder, whose listener feeds the MP4 recording.
     */
    public static void postAudioFrame(byte[] pcm) {
        // A negative result from the engine counts as a lost connection.
        if (NativeCalls.postAudioFrame(pcm) < 0) {
            connectionLost();
        }
        // The timestamp is in ms since the last start. The AAC path runs even when the engine
        // rejected the frame.
        MediaCodecAacEncoder.getInstance().onEncode(pcm, (System.nanoTime() - startNanos) / 1000000);
    }
}
