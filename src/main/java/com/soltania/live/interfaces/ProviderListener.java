/*
 * Callbacks for stream creation starting, broadcasting starting with its server URL, success with
 * stream info, or a service error.
 */
package com.soltania.live.interfaces;

import com.soltania.live.data.provider.ServiceError;
import com.soltania.live.data.provider.youtube.model.StreamInfo;

/**
 * Listener for stream creation and broadcasting events
 */

public interface ProviderListener {
    void onStartCreatingStream();
    void onStartBroadcasting(String serverUrl);
    void onStreamSuccess(StreamInfo streamInfo);
    void onError(ServiceError error);
}
