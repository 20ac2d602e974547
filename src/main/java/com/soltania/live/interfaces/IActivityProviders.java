package com.soltania.live.interfaces;

import com.soltania.live.data.provider.youtube.YoutubeProvider;

/** Methods for activities. {@link YoutubeProvider} returned*/
public interface IActivityProviders {
    /**
     * Gives activities access to the shared YouTube provider.
     */
    YoutubeProvider getYoutubeProvider();
}
