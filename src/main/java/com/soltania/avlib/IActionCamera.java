/*
 * Lifecycle hooks and preview URL access for an action camera.
 */
package com.soltania.avlib;

public interface IActionCamera {
    void onResume();
    void onPause();
    String getPreviewUrl();
}
