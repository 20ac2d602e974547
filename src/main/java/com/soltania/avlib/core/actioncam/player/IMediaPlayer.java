/*
 * Declares the playback calls and the prepared and error callbacks of a preview player;
 * AndroidMediaPlayer implements them on the platform player.
 */
package com.soltania.avlib.core.actioncam.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * Player of the action camera's preview stream.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    /**
     * Returns true when the error was handled.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    void setDataSource(Context context, Uri uri) throws IOException;

    void setSurface(Surface surface);

    /**
     * Preparation runs asynchronously; the prepared listener is called when it ends, and start
     * follows after that.
     */
    void prepareAsync();

    void start();

    void stop();

    void release();

    boolean isPlaying();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnErrorListener(OnErrorListener listener);
}
