/*
 * Adapts the platform MediaPlayer to IMediaPlayer, forwarding each call to one player created with
 * the wrapper.
 */
package com.soltania.avlib.core.actioncam.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * IMediaPlayer on the platform's MediaPlayer.
 */
public class AndroidMediaPlayer implements IMediaPlayer {

    /**
     * Created with the wrapper and never replaced, so after release this wrapper cannot play
     * again.
     */
    private final MediaPlayer player = new MediaPlayer();

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Listeners receive this wrapper instead of the platform player, so they stay behind
        // IMediaPlayer.
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // The listener's boolean goes back to the platform player as its own result for the error.
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }
}
