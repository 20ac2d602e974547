package com.soltania.avlib;

/**
 * Action camera streamer states: network search, preview and stream progress and their errors.
 */
public enum ActionStreamerState {
    /**
     * Names starting with ERROR_ are failure states; the others mark progress.
     */
    PROCESSING_NETWORKS, ERROR_NETWORKS, PREVIEW_PREPARING, PREVIEW_STARTED, ERROR_CAMERA_PREVIEW,
    STREAM_STARTED, STREAM_STOPPED, ERROR_INTERNET_CONNECTION
}
