/*
 * Callbacks for permission requests, initialization start and end, and failure while preparing a
 * stream.
 */
package com.soltania.live.interfaces;

public interface IActivityController {
    void onRequestPermissions();
    void onInitStarted();
    void onInitCompleted();
    void onErrorPreparingStream();
}
