/*
 * Callbacks CameraStreamer raises for init progress, fps, preview sizes and stream state,
 * delivered only between onResume and onPause.
 */
package com.soltania.avlib;

import java.util.List;

public interface IStreamerEvents {
    void onInitStarted();
    void onInitCompleted();
    void onStreamingFpsChanged(int fps);
    void onPreviewSizesAvailable(List<PreviewSize> previewSizes);
    void onPreviewSizeSelected(PreviewSize currentSize);
    void onStreamStateChanged(StreamerState state);
}
