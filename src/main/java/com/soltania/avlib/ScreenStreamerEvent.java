/*
 * Stream states and errors reported to screen streamer listeners; only STREAM_STARTED counts as
 * streaming.
 */
package com.soltania.avlib;

/**
 * Publisher events definitions.
 */
public enum ScreenStreamerEvent {
    ERROR_CONNECTION, ERROR_DISPLAY_NOT_FOUND, STREAM_STARTED, STREAM_STOPPED, ERROR_SERVER, ERROR_PERMISSIONS
}
