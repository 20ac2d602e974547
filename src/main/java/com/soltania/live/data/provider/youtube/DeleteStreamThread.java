/*
 * Worker thread that closes a YouTube broadcast made earlier. Depending on the save-video
 * preference, it either deletes the broadcast and then its stream, or moves the broadcast to
 * complete. It then posts onCompleted, or YOUTUBE_DELETE_STREAM_ERROR, to the operation listener
 * on the handler's thread. deleteStream stores the inputs and starts the thread, and cancel drops
 * the listener so that no result is delivered.
 */
package com.soltania.live.data.provider.youtube;

import android.os.Handler;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.soltania.live.data.Settings;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.provider.ServiceError;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.interfaces.YoutubeOperationListener;

public class DeleteStreamThread extends Thread {
    private YouTube youTubeService;
    private GoogleAccountCredential credential;
    private StreamInfo streamInfo;
    private String applicationName;
    private Handler handler;
    private YoutubeOperationListener operationListener;

    public DeleteStreamThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * Both notifiers read the listener when the posted task runs, so a cancel made before then
     * silences them.
     */
    private void notifyCompleted() {
        if (handler == null) return;
        handler.post(() -> {
            if (operationListener != null) {
                operationListener.onCompleted();
            }
        });
    }

    private void notifyError(final ServiceError error) {
        if (handler == null) return;
        handler.post(() -> {
            if (operationListener != null) {
                operationListener.onError(error);
            }
        });
    }

    /**
     * This uses Thread's own interrupt, which run never checks; nulling the listener is what stops
     * the callbacks.
     */
    public void cancel() {
        interrupt();
        credential = null;
        applicationName = null;
        operationListener = null;
    }

    /**
     * Starts the thread, so each instance can run only one delete.
     */
    public void deleteStream(GoogleAccountCredential credential,
                             String applicationName, StreamInfo streamInfo,
                             YoutubeOperationListener operationListener) {
        this.operationListener = operationListener;
        this.streamInfo = streamInfo;
        this.applicationName = applicationName;
        this.credential = credential;
        start();
    }

    @Override
    public void run() {
        super.run();
        try {
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTubeService = new YouTube.Builder(httpTransport,
                    jsonFactory, credential).setApplicationName(applicationName).setRootUrl(Settings.getYoutubeRootUrl()).build();
            // The preference defaults to true, which keeps the video by completing the broadcast.
            // When it is false, the broadcast is deleted first and its stream second.
            if (!Prefs.getBoolean("PREFS_SAVE_VIDEO", true)) {
                youTubeService.liveBroadcasts()
                        .delete(streamInfo.getBroadcastId())
                        .execute();

                youTubeService.liveStreams()
                        .delete(streamInfo.getStreamId())
                        .execute();
            } else {
                youTubeService.liveBroadcasts().transition("complete", streamInfo.getBroadcastId(), "status").execute();
            }
            notifyCompleted();
        } catch (Throwable e) {
            e.printStackTrace();
            notifyError(ServiceError.YOUTUBE_DELETE_STREAM_ERROR);
        }
    }
}
