/*
 * Stand-in for the phone's camera hardware (on top of Robolectric's ShadowCamera): it remembers the
 * camera that is previewing, so that the host can deliver NV21 preview frames to it.
 */
package com.soltania.live.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static Camera previewing;
    @RealObject
    private Camera camera;

    /**
     * A real camera sends preview frames itself; here frames come only from deliverFrame.
     */
    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = camera;
    }

    /** Delivers one NV21 frame of the preview size, grey with a bar that moves with n; false without a previewing camera. */
    public static boolean deliverFrame(int n) {
        Camera camera = previewing;
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (Math.abs(x - n * 4 % size.width) < 8 ? 235 : 128);
            }
        }
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        return true;
    }
}
