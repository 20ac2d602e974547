package com.soltania.avlib.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.soltania.avlib.core.actioncam.player.AndroidMediaPlayer;
import com.soltania.avlib.core.actioncam.player.IMediaPlayer;

import java.io.IOException;

/**
 * Plays the action camera's preview stream on a TextureView.
 */
public class ActionCamStreamingView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Main-thread handler used to report setup failures after setVideoURI has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IMediaPlayer player;
    /**
     * Set only by the prepared callback and cleared on error or release; start, isPlaying and
     * stopPlayback do nothing while it is false.
     */
    private boolean prepared;
    /**
     * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private Surface surface;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;

    public ActionCamStreamingView(Context context) {
        this(context, null);
    }

    public ActionCamStreamingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Opens the URI in a new player and prepares it; the prepared listener is told when it can
     * start, the error listener when it cannot.
     */
    public void setVideoURI(Uri uri) {
        // Listeners are kept, so listeners set once carry over to the next URI.
        release(false);
        IMediaPlayer p = new AndroidMediaPlayer();
        // Assigned before any callback can fire, so onError can tell the current player from a
        // replaced one.
        player = p;
        p.setOnPreparedListener(mp -> {
            prepared = true;
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        });
        p.setOnErrorListener(this::onError);
        try {
            p.setDataSource(getContext(), uri);
            // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (surface != null) {
                p.setSurface(surface);
            }
            p.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Posted, as callers set their listeners after this call.
            handler.post(() -> onError(p, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    /**
     * Errors from a player that has since been replaced are treated as handled and change nothing.
     */
    private boolean onError(IMediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        prepared = false;
        // With no error listener the error counts as handled.
        return errorListener == null || errorListener.onError(mp, what, extra);
    }

    /**
     * Starts playing once prepared; before that it does nothing.
     */
    public void start() {
        if (player != null && prepared) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * Stop is only sent once prepared, but the player is released either way; the listeners stay.
     */
    public void stopPlayback() {
        if (player != null && prepared) {
            player.stop();
        }
        release(false);
    }

    /**
     * Frees the player; with clearListeners the listeners are dropped too.
     */
    public void release(boolean clearListeners) {
        // With no player, only the flag and, if asked, the listeners are reset.
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        if (clearListeners) {
            preparedListener = null;
            errorListener = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // Released again in onSurfaceTextureDestroyed.
        surface = new Surface(st);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        // The player scales its video to the surface by itself.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The player is detached before the surface it draws into is released.
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself; nothing may
        // render to it afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // Each new video frame is drawn by the view itself.
    }
}
