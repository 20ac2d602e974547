/*
 * Adds an error callback to the plain completion listener.
 */
package com.soltania.live.interfaces;

import com.soltania.live.data.provider.ServiceError;

public interface YoutubeOperationListener extends BaseOperationListener {
    void onError(ServiceError error);
}
