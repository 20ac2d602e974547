package com.soltania.avlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodecInfo;

/**
 * While a screen stream is preparing, streams a still placeholder frame showing a text: the frame
 * is drawn once, converted to the encoder's YUV420 layout and encoded by MediaCodec264Encoder
 * (which is idle during screen streaming, as the screen has its own surface encoder) at the
 * given frame rate. The encoder sends its output to the engine.
 */
public class ScreenPreparingProvider {

    private Thread thread;
    private volatile boolean running;

    public void start(String text, int width, int height, int fps) {
        MediaCodec264Encoder encoder = MediaCodec264Encoder.getInstance();
        encoder.init(width, height, fps);
        encoder.startEncoder();
        byte[] frame = drawFrame(text, width, height,
                encoder.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // fps must be above zero. For example, 30 fps gives a 33 ms interval, so the real rate is
        // slightly higher.
        long intervalMs = 1000 / fps;
        running = true;
        thread = new Thread(() -> {
            while (running) {
                // The same array goes out each time, since the picture never changes.
                encoder.onEncode(frame, -1);
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        thread.start();
    }

    /**
     * Ends the frames and frees the encoder; does nothing when not started.
     */
    public void stop() {
        if (thread == null) {
            return;
        }
        running = false;
        // The interrupt wakes the sleep, so stop does not wait out an interval.
        thread.interrupt();
        try {
            // Waits for the last onEncode before the encoder is released below.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;
        MediaCodec264Encoder.getInstance().release();
    }

    /**
     * White text centred on black, in BT.601 limited-range YUV420: planar (I420) or semi-planar
     * (NV12).
     */
    private static byte[] drawFrame(String text, int w, int h, boolean semiPlanar) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is a twelfth of the frame height; for example, 60 px at 720 rows.
        paint.setTextSize(h / 12f);
        // ascent is negative, so this puts the text's vertical middle at the frame's middle.
        canvas.drawText(text, w / 2f, h / 2f - (paint.ascent() + paint.descent()) / 2, paint);

        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // Only the pixel copy is used from here on.
        bitmap.recycle();

        int frame = w * h, cw = w / 2, quarter = cw * (h / 2);
        byte[] yuv = new byte[frame * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // White gives 235 and black gives 16, the ends of limited range.
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One chroma sample per 2x2 block, taken from its top left pixel; an odd last row
                // or column adds none.
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < cw && y / 2 < h / 2) {
                    int i = (y / 2) * cw + x / 2;
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (semiPlanar) {
                        yuv[frame + 2 * i] = u;
                        yuv[frame + 2 * i + 1] = v;
                    } else {
                        yuv[frame + i] = u;
                        yuv[frame + quarter + i] = v;
                    }
                }
            }
        }
        return yuv;
    }
}
