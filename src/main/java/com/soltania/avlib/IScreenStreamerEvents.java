/*
 * Callbacks for screen streamer state events and whether initialization succeeded.
 */
package com.soltania.avlib;

public interface IScreenStreamerEvents {
    void onStreamStateChanged(ScreenStreamerEvent state);
    void onInited(boolean success);
}
