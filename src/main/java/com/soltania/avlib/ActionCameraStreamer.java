/*
 * Ties an action camera's live preview and an outgoing RTMP stream to an Activity's lifecycle.
 * onCreate sets up the network manager, the native RTMP layer and a Handler on the calling thread.
 * onResume starts network detection, which leads to fetching the camera's preview URL on a worker
 * thread and playing it in the streaming view. startStreaming needs a running preview: it resolves
 * the server host over the cellular network on a worker thread, then starts the native stream and
 * a once-per-second fps report on the handler thread. The flags previewPending, previewStarted,
 * streamingStarted and isResumed are shared between these threads to drop work that is stale or
 * already done.
 */
package com.soltania.avlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;

import com.soltania.avlib.core.MediaCodec264Encoder;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.avlib.core.NetworksManager;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.core.actioncam.player.IMediaPlayer;
import com.soltania.avlib.view.ActionCamStreamingView;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(21)
public class ActionCameraStreamer {
    private Context context;
    private ActionCamStreamingView streamingView;
    private Handler handler;
    /**
     * Set by preparePreview and cleared once the preview URL has been handled or dropped, so
     * repeated network callbacks start at most one preparation at a time.
     */
    private boolean previewPending;
    private IActionCamera camera;
    private IActionCamStreamerEvents eventListener;
    private String serverUrl;
    private TimerTask statsTask;
    private Timer statsTimer;
    /**
     * Set as soon as the native start call returns, and cleared by stopRtmpStream and the
     * connection callbacks; the setters refuse changes while it is true.
     */
    private boolean streamingStarted;
    private NetworksManager networksManager;
    private boolean previewStarted;
    /**
     * Read from the worker thread and the network callback, so work that finishes after onPause is
     * discarded.
     */
    protected boolean isResumed;


    public ActionCameraStreamer(IActionCamera camera) {
        this.camera = camera;
        // Obtains the shared encoder instance up front; the same instance is later asked for its
        // color format and released on stop and destroy.
        MediaCodec264Encoder.getInstance();
    }

    private void stopPreview() {
        previewStarted = false;
        streamingView.stopPlayback();
    }

    public void enableAudio(boolean enable) {
        RtmpWrapper.enableAudio(enable);
    }

    public int getAudioBitrate() {
        return NativeCalls.getAudioBitrate();
    }

    public int getVideoBitrate() {
        return NativeCalls.getVideoBitrate();
    }

    public boolean isAudioEnabled() {
        return RtmpWrapper.isAudioEnabled() == 1;
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    public boolean isStreamingStarted() {
        return streamingStarted;
    }

    public void onConfigurationChanged(Configuration newconfig) {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        networksManager = new NetworksManager(activity);
        context = activity;
        streamingStarted = false;
        // Creates the Handler on the thread running onCreate; every post from worker threads,
        // timer ticks and connection callbacks runs there.
        getHandler();
        RtmpWrapper.init(true);
        previewStarted = false;
        NativeCalls.iP(context);
    }

    public void onCreateView(ActionCamStreamingView view) {
        previewPending = false;
        streamingView = view;
    }

    public void onDestroy() {
        RtmpWrapper.destroy();
        networksManager.release();
        stopStatsTimer();
        stopRtmpStream();
        MediaCodec264Encoder.getInstance().release();
        streamingView.release(true);
        // Drops any queued posts last, so none of them runs against the objects released above.
        getHandler().removeCallbacksAndMessages(null);
        context = null;
    }

    public void onPause() {
        // The listener is cleared before anything else, so events raised while paused, such as a
        // network timeout, reach no one until onResume supplies a new listener.
        eventListener = null;
        networksManager.onPause();
        getHandler().removeCallbacks(null);
        camera.onPause();
        isResumed = false;
        stopPreview();
        // Only the stats timer stops on pause; a running stream keeps going, and onResume restarts
        // the timer if it is still streaming.
        if (streamingStarted)
            stopStatsTimer();
    }

    public void onResume(IActionCamStreamerEvents eventListener) {
        this.eventListener = eventListener;
        camera.onResume();
        networksManager.onResume();
        isResumed = true;
        if (streamingStarted)
            startStatsTimer();
        // Both init events fire back to back before the preview starts; nothing happens between
        // them.
        if (this.eventListener != null)
            this.eventListener.onInitStarted();
        if (this.eventListener != null)
            this.eventListener.onInitCompleted();
        startPreview();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void setAudioBitrate(AudioBitrate audioBitrate) {
        // Bitrate changes made while streaming are ignored and do not queue; set the bitrate
        // before the next start.
        if (!isStreamingStarted())
            RtmpWrapper.setCodecAudioBitrate(audioBitrate.get());
    }

    public void setNetworksDetectionTimeout(int timeoutMillis) {
        networksManager.setNetworksDetectionTimeout(timeoutMillis);
    }

    public void setServerUrl(String serverUrl) {
        if (!isStreamingStarted())
            this.serverUrl = serverUrl;
    }

    public void setVideoBitrate(VideoBitrate videoBitrate) {
        if (!isStreamingStarted())
            RtmpWrapper.setCodecVideoBitrate(videoBitrate.get());
    }

    public void startPreview() {
        networksManager.findNetworks(new NetworksManager.INetworks() {
            @Override
            public void onNetworks(Network cellularNetwork, Network wifiNetwork) {
                // The networks callback can arrive after pause or more than once; this guard
                // prepares a preview only when resumed, with no preparation in flight and the view
                // not already playing.
                if (isResumed && !previewPending && !streamingView.isPlaying())
                    preparePreview();
            }

            @Override
            public void onStarted() {
                if (eventListener != null)
                    eventListener.onStreamStateChanged(ActionStreamerState.PROCESSING_NETWORKS);
            }

            @Override
            public void onTimeout() {
                if (eventListener != null)
                    eventListener.onStreamStateChanged(ActionStreamerState.ERROR_NETWORKS);
            }
        });
    }


    public void startStreaming() {
        // Streaming is refused unless a preview is playing, and is reported as a camera preview
        // error.
        if (!previewStarted) {
            if (eventListener != null) {
                eventListener.onStreamStateChanged(ActionStreamerState.ERROR_CAMERA_PREVIEW);
            }
            return;
        }
        (new Thread(this::resolveStreamUrl)).start();
    }

    public void stopStreaming() {
        // STREAM_STOPPED is reported even when no stream was running.
        stopRtmpStream();
        MediaCodec264Encoder.getInstance().release();
        if (eventListener != null)
            eventListener.onStreamStateChanged(ActionStreamerState.STREAM_STOPPED);
        stopStatsTimer();
    }

    private boolean startStream(String serverUrl) {
        // While an earlier start is still preparing, this returns false without changing any
        // state; startStreamFromServerUrl ignores the result, so the caller gets no event.
        if (RtmpWrapper.isStreamerPreparing())
            return false;
        RtmpWrapper.setStatusListener(new RtmpWrapper.StreamStatusListener() {
            private void handleConnectionFail() {
                stopRtmpStream();
                if (eventListener != null)
                    eventListener.onStreamStateChanged(ActionStreamerState.ERROR_INTERNET_CONNECTION);
                stopStatsTimer();
            }

            private void handleConnectionLost() {
                stopRtmpStream();
                if (eventListener != null)
                    eventListener.onStreamStateChanged(ActionStreamerState.ERROR_INTERNET_CONNECTION);
                stopStatsTimer();
            }

            @Override
            public void onConnectionFail() {
                // Runs on the native layer's thread: the stream is stopped and the flag cleared at
                // once, and the listener is told on the handler thread; because the flag is
                // already false, stopRtmpStream in the posted handler does nothing more.
                RtmpWrapper.stopStream();
                streamingStarted = false;
                getHandler().post(() -> handleConnectionFail());

            }

            @Override
            public void onConnectionLost() {
                RtmpWrapper.stopStream();
                streamingStarted = false;
                getHandler().post(() -> handleConnectionLost());
            }
        });

        // The native layer asks for a network id for each socket it opens; it gets the cellular
        // network's id, or -1 when no cellular network is known.
        RtmpWrapper.setSocketListener(socketFd -> getCellularNetworkId(socketFd));
        // The last argument tells the native streamer whether the encoder uses semi-planar YUV420
        RtmpWrapper.startGoproStream(serverUrl, true, context, MediaCodec264Encoder.getInstance()
                .getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // STREAM_STARTED is reported before the connection outcome is known; a failure arrives
        // later through onConnectionFail.
        streamingStarted = true;
        startStatsTimer();
        if (eventListener != null)
            eventListener.onStreamStateChanged(ActionStreamerState.STREAM_STARTED);
        return true;
    }

    private void resolveStreamUrl() {
        // The resolved form overwrites the stored URL, so later starts reuse the IP address
        // without resolving again.
        serverUrl = resolveServerAddress(networksManager.getCellularNetwork(), serverUrl);
        getHandler().post(() -> startStreamFromServerUrl());
    }

    private void preparePreview() {
        previewPending = true;
        if (eventListener != null)
            eventListener.onStreamStateChanged(ActionStreamerState.PREVIEW_PREPARING);
        (new Thread(this::startPreviewFromCamera)).start();
    }

    private void startStatsTimer() {
        // Stopping any old timer first means repeated calls never leave two timers running.
        stopStatsTimer();
        statsTimer = new Timer();
        statsTask = new TimerTask() {
            private void updateFps() {
                int fps = RtmpWrapper.getCurrentVideoFps();
                if (fps > 0 && eventListener != null)
                    eventListener.onStreamingFpsChanged(fps);
            }

            @Override
            public void run() {
                getHandler().post(() -> updateFps());
            }
        };
        // The first tick comes after 1000 ms and then every 1000 ms; each tick posts to the
        // handler, and an fps of 0 or less is not reported.
        statsTimer.schedule(statsTask, 1000, 1000);
    }

    private void stopStatsTimer() {
        if (statsTimer != null) {
            statsTimer.purge();
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * Safe to call repeatedly: the native stop runs only while the flag is set, and the result is
     * always true.
     */
    private boolean stopRtmpStream() {
        if (streamingStarted) {
            RtmpWrapper.stopStream();
            streamingStarted = false;
        }
        return true;
    }

    private int getCellularNetworkId(int socketFd) {
        Network cellularNetwork = networksManager.getCellularNetwork();
        if (cellularNetwork != null) {
            // Android's Network prints as its decimal network id, which is parsed back into an int
            // here.
            return Integer.valueOf(cellularNetwork.toString());
        }
        return -1;
    }

    private void startStreamFromServerUrl() {
        startStream(serverUrl);
    }

    private void openPreview(String cameraPreviewUrl) {
        playPreviewStream(cameraPreviewUrl, new IStreamListener() {
            @Override
            public void onPreviewFail() {
                // A failed preview also ends any running stream, because streaming requires a
                // preview.
                previewStarted = false;
                if (eventListener != null)
                    eventListener.onStreamStateChanged(ActionStreamerState.ERROR_CAMERA_PREVIEW);
                stopRtmpStream();
            }

            @Override
            public void onPreviewStarted() {
                previewStarted = true;
                if (eventListener != null) {
                    eventListener.onStreamStateChanged(ActionStreamerState.PREVIEW_STARTED);
                    // When the preview comes back while a stream is still running, for example
                    // after resume, STREAM_STARTED is sent again so the listener sees both states.
                    if (streamingStarted)
                        eventListener.onStreamStateChanged(ActionStreamerState.STREAM_STARTED);
                }
            }
        });
    }

    private void startPreviewWithUrl(String previewUrl) {
        if (previewUrl != null) {
            openPreview(previewUrl);
            // openPreview only starts playback; whether it succeeds arrives later through
            // IStreamListener, so clearing the flag here does not mean the preview is running.
            previewPending = false;
        } else {
            // A null URL from the camera is handled like a preview failure, including stopping any
            // stream.
            previewStarted = false;
            stopRtmpStream();
            if (eventListener != null)
                eventListener.onStreamStateChanged(ActionStreamerState.ERROR_CAMERA_PREVIEW);
            previewPending = false;
        }
    }

    private Handler getHandler() {
        if (handler == null)
            handler = new Handler();
        return handler;
    }

    private void startPreviewFromCamera() {
        // Runs on a worker thread; getPreviewUrl may block.
        String cameraPreviewUrl = camera.getPreviewUrl();
        // The URL fetch may outlast onPause; if the streamer was paused meanwhile the result is
        // dropped and previewPending cleared, so the next resume prepares a preview again.
        if (isResumed)
            getHandler().post(() -> startPreviewWithUrl(cameraPreviewUrl));
        else
            previewPending = false;
    }

    // Resolves the server host through the cellular network and swaps it into the URL as an IP
    private String resolveServerAddress(Network cellularNetwork, String serverUrl) {
        try {
            Uri uri = Uri.parse(serverUrl);
            String host = uri.getHost();
            // A host that is already an IP address is returned as is; a null host makes the
            // matcher throw, and the original URL is returned from the catch.
            if (Patterns.IP_ADDRESS.matcher(host).matches())
                return serverUrl;
            // Any failure, including a null cellular network or a failed lookup, is caught below
            // and leaves the URL unchanged.
            InetAddress serverAddress = cellularNetwork.getByName(host);
            String address = serverAddress.getHostAddress();
            return serverUrl.replace(uri.getScheme() + "://" + host, "rtmp://" + address);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return serverUrl;
    }

    private void playPreviewStream(String rtmpUrl, IStreamListener listener) {
        streamingView.setVideoURI(Uri.parse(rtmpUrl));
        // When prepared, the view is started again and the listener is told the preview started;
        // any player error is reported as a preview failure.
        streamingView.setOnPreparedListener(mp -> onPlayerPrepared(listener, mp));
        streamingView.setOnErrorListener((mp, what, extra) -> onPlayerError(listener, mp, what, extra));
        streamingView.start();
    }

    private void onPlayerPrepared(IStreamListener listener, IMediaPlayer mp) {
        streamingView.start();
        if (listener != null)
            listener.onPreviewStarted();
    }

    private static boolean onPlayerError(IStreamListener listener, IMediaPlayer mp, int what, int extra) {
        if (listener != null)
            listener.onPreviewFail();
        // Always returns true to the player's error callback after notifying the listener.
        return true;
    }

    public interface IStreamListener {
        void onPreviewFail();

        void onPreviewStarted();
    }
}
