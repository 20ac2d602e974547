/*
 * Stream states and errors, including a busy camera, kept as plain enum constants.
 */
package com.soltania.avlib;

/**
 * Publisher events definitions.
 */
public enum StreamerState {
    ERROR_CONNECTION, ERROR_CAMERA_BUSY, STREAM_STARTED, STREAM_STOPPED, ERROR_SERVER, ERROR_PERMISSIONS
}
