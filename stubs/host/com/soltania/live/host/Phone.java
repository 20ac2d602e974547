/*
 * Stand-in for the phone under the app (Robolectric is the host): the host's part of a run, never the
 * app's - granted permissions, two cameras, an H.264 hardware encoder, microphone samples, a Google
 * account, the camera surface becoming available - and the YouTube stand-in's address as the app's
 * YouTube root URL setting.
 */
package com.soltania.live.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.soltania.live.data.Prefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    public static final String ACCOUNT = "me@example.com";
    public static final String ENCODER = "host.h264.encoder";
    static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
            (byte) 0xbf, (byte) 0xe5, (byte) 0x84, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static int encoded;

    /** Sets up the phone before the app starts; permissions are granted or left to the user. */
    public static void setUp(boolean permissionsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowSettings.setCanDrawOverlays(true);
        }
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        encoded = 0;
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(4 << 20, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                encode(in, out);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                encoded = 0; // each encoder session starts with SPS/PPS and an IDR frame
            }
        }));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample, start = System.nanoTime();

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) { // a 440 Hz tone at 44.1 kHz
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                    buffer[offset + i] = (byte) s;
                    buffer[offset + i + 1] = (byte) (s >> 8);
                }
                // like a microphone, a blocking read returns when its samples have been captured
                long due = start + sample * 1000000000L / 44100 - System.nanoTime();
                if (blocking && due > 0) {
                    try {
                        Thread.sleep(due / 1000000, (int) (due % 1000000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return size;
            }
        });
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        Prefs.save("PREF_YOUTUBE_ROOT_URL", System.getProperty("youtube.root", "http://127.0.0.1:18080/"));
    }

    /** The hardware encoder: SPS/PPS with the first frame, an IDR frame each second, bytes of the picture as payload. */
    private static void encode(ByteBuffer in, ByteBuffer out) {
        if (encoded == 0) {
            out.put(SPS_PPS);
        }
        out.put(new byte[]{0, 0, 0, 1, (byte) (encoded++ % 30 == 0 ? 0x65 : 0x41), (byte) 0x88});
        // Unlike a real H.264 encoder, the payload is the raw picture bytes, cut at 256, each made
        // odd so no zero byte can form a start code.
        while (in.hasRemaining() && out.position() < 256) {
            out.put((byte) (in.get() | 1));
        }
    }

    /** Makes every camera TextureView's surface available, as the display does on a phone. */
    public static void showSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTexture() == null && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture,
                        Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The system's answer to a screen-capture request: the projection binder MediaProjectionManager reads. */
    public static android.content.Intent screenCaptureResult() throws ClassNotFoundException {
        android.os.Binder binder = new android.os.Binder();
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        // Every projection call but asBinder just answers false, 0 or null.
        binder.attachInterface((android.os.IInterface) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null),
                type.getName());
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder(android.media.projection.MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new android.content.Intent().putExtras(extras);
    }
}
