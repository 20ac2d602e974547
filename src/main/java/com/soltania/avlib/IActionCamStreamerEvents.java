/*
 * Callbacks for an action-camera streamer's init, fps and state changes.
 */
package com.soltania.avlib;

public interface IActionCamStreamerEvents {
    void onInitStarted();
    void onInitCompleted();
    void onStreamingFpsChanged(int fps);
    void onStreamStateChanged(ActionStreamerState state);
}
