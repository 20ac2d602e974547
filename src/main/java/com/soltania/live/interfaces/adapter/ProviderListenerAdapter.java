/*
 * Every callback does nothing, so a subclass can override just the events it cares about and
 * silently ignore the others.
 */
package com.soltania.live.interfaces.adapter;

import com.soltania.live.data.provider.ServiceError;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.interfaces.ProviderListener;

/**
 * An empty implementation of the {@link ProviderListener}
 */

public class ProviderListenerAdapter implements ProviderListener {
    @Override
    public void onStartCreatingStream() {
    }

    @Override
    public void onStartBroadcasting(String serverUrl) {
    }

    @Override
    public void onStreamSuccess(StreamInfo streamInfo) {
    }

    /**
     * Errors are ignored here too; subclasses that need failure handling must override this.
     */
    @Override
    public void onError(ServiceError error) {
    }
}
