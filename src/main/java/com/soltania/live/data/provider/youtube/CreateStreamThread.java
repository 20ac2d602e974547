/*
 * Worker thread that creates a YouTube live broadcast and an RTMP ingest stream, binds them, waits
 * for the stream to turn active, then moves the broadcast to testing and on to live. Progress and
 * errors are posted to a ProviderListener on the given Handler's thread. The caller may seed
 * earlier IDs with setPreviousStreamInfo, then calls createStream, which starts the thread.
 * Cancelling only sets a volatile flag, which is checked between network calls; at each check the
 * run posts onCompleted to the operation listener and stops. The restored flag tells cancel
 * whether the run has already ended.
 */
package com.soltania.live.data.provider.youtube;

import android.os.Handler;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.soltania.live.data.Settings;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.provider.ServiceError;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.interfaces.BaseOperationListener;
import com.soltania.live.interfaces.ProviderListener;
import com.soltania.live.interfaces.adapter.ProviderListenerAdapter;
import com.soltania.live.util.TLogger;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CreateStreamThread extends Thread {
    /**
     * This field and the next four are set by createStream and nulled again by cancel.
     */
    private GoogleAccountCredential credential;
    private String applicationName;
    private String title;
    private YouTube youTubeService;
    private Handler handler;
    private ProviderListener listener;
    private BaseOperationListener operationListener;
    /**
     * True once run has left by any path, or after restoreThread; cancel then completes
     * immediately instead of waiting for a posted onCompleted.
     */
    private volatile boolean restored;
    /**
     * Starts empty, may be seeded with earlier IDs, and is replaced by a fresh object before the
     * new broadcast is inserted.
     */
    private StreamInfo streamInfo;
    /**
     * Stands in for Thread's own interrupt state, so cancelling never wakes a sleeping poll; the
     * flag is only seen after the sleep ends.
     */
    private volatile boolean interrupted;

    /**
     * With a null handler every notification below is silently dropped.
     */
    public CreateStreamThread(Handler handler) {
        this.handler = handler;
        restored = false;
        interrupted = false;
        streamInfo = new StreamInfo();
    }

    private void notifyBroadcasting(final String path) {
        if (handler == null) return;

        handler.post(() -> getListener().onStartBroadcasting(path));
    }

    /**
     * Falls back to a no-op adapter, so a posted callback that runs after cancel has nulled the
     * listener does nothing.
     */
    private ProviderListener getListener() {
        return listener == null ? new ProviderListenerAdapter() : listener;
    }

    /**
     * The operation listener is read when the posted task runs, and only cancel sets it, so
     * without a cancel this posts a task that does nothing.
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

        handler.post(() -> getListener().onError(error));
    }

    private void notifyStartCreatingStream() {
        if (handler == null) return;

        handler.post(() -> getListener().onStartCreatingStream());
    }

    private void notifyStreamSuccess(final StreamInfo streamInfo) {
        if (handler == null) return;

        handler.post(() -> getListener().onStreamSuccess(streamInfo));
    }

    /**
     * If the run has already ended, onCompleted is called directly on the caller's thread.
     * Otherwise the flag is set, and the run posts onCompleted at its next check. With restored
     * true but a null listener, the flag is simply set.
     */
    public void cancel(BaseOperationListener operationListener) {
        this.operationListener = operationListener;
        applicationName = null;
        title = null;
        credential = null;
        listener = null;
        if (restored && operationListener != null) {
            operationListener.onCompleted();
        } else {
            interrupt();
        }
    }

    /**
     * Calls start, so each instance can create only one stream; a second call throws
     * IllegalThreadStateException.
     */
    public void createStream(GoogleAccountCredential credential,
                             String applicationName, String title, ProviderListener listener) {
        restored = false;
        this.listener = listener;
        this.applicationName = applicationName;
        this.title = title;
        this.credential = credential;
        interrupted = false;
        start();
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }


    @Override
    public void interrupt() {
        interrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }

    public void restoreThread() {
        restored = true;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so this call does nothing.
        super.run();
        try {
            notifyStartCreatingStream();
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // A fresh service object is built on each run, using the stored credential and the
            // root URL from Settings.
            youTubeService = new YouTube.Builder(transport, jsonFactory,
                    credential).setApplicationName(applicationName).setRootUrl(Settings.getYoutubeRootUrl()).build();

            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle(title);
            broadcastSnippet.setScheduledStartTime(new DateTime(new Date()));
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            // Defaults to public when the preference is unset.
            status.setPrivacyStatus(Prefs.getBoolean("PREF_IS_PUBLIC_STREAM", true) ?
                    "public" : "unlisted");
            LiveBroadcastContentDetails liveBroadcastContentDetails = new LiveBroadcastContentDetails();
            // The preference defaults to true and chooses between ultra-low latency with captions
            // and DVR turned off, and the plain low-latency flag.
            if (Prefs.getBoolean("PREFS_LOW_LATENCY", true)) {
                liveBroadcastContentDetails.setLatencyPreference("ultraLow");
                liveBroadcastContentDetails.setEnableClosedCaptions(false);
                liveBroadcastContentDetails.setEnableDvr(false);
            } else {
                liveBroadcastContentDetails.setEnableLowLatency(true);
            }

            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setContentDetails(liveBroadcastContentDetails);
            broadcast.setStatus(status);

            // This is the first cancel point, before any network call. Each later check likewise
            // posts onCompleted and returns without onError or onStreamSuccess, and finally still
            // marks the run as ended.
            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            LiveStream previousStream = null;
            LiveBroadcast previousBroadcast = null;

            // Runs only when earlier IDs were supplied: it lists the account's broadcasts and
            // streams and keeps those whose IDs match.
            if (!streamInfo.isEmpty()) {
                LiveBroadcastListResponse broadcastListResponse = youTubeService.liveBroadcasts().list("snippet,status")
                        .setMine(true)
                        .execute();
                if (broadcastListResponse != null && broadcastListResponse.getItems() != null && broadcastListResponse.getItems().size() > 0) {
                    for (LiveBroadcast listedBroadcast : broadcastListResponse.getItems()) {
                        if (listedBroadcast.getId().equals(streamInfo.getBroadcastId())) {
                            previousBroadcast = listedBroadcast;
                        }
                    }
                }

                if (isInterrupted()) {
                    notifyCompleted();
                    return;
                }

                LiveStreamListResponse streamListResponse = youTubeService.liveStreams()
                        .list("snippet,status,cdn")
                        .setMine(true)
                        .execute();
                if (streamListResponse != null && streamListResponse.getItems() != null && streamListResponse.getItems().size() > 0) {
                    for (LiveStream stream : streamListResponse.getItems()) {
                        if (stream.getId().equals(streamInfo.getStreamId())) {
                            previousStream = stream;
                        }
                    }
                }
            }

            // A previous broadcast that is still live is removed before a new one is created
            try {
                // The old pair is deleted only when both were found and the broadcast is still
                // live. A failed delete is printed and ignored, so creation goes on.
                if (previousBroadcast != null
                        && previousStream != null
                        && previousBroadcast.getStatus().getLifeCycleStatus().equals("live")) {
                    youTubeService.liveBroadcasts().delete(streamInfo.getBroadcastId()).execute();
                    youTubeService.liveStreams().delete(streamInfo.getStreamId()).execute();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            LiveBroadcast broadcastInsert = null;

            // Earlier IDs are dropped here even if no delete happened, and getStreamInfo returns
            // this empty object until the fields are filled below.
            streamInfo = new StreamInfo(null, null, null, null);

            // Any API failure from here on leaves the try and is mapped by the catch blocks at the
            // end.
            broadcastInsert = youTubeService.liveBroadcasts().insert("snippet,status,contentDetails", broadcast)
                    .execute();

            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(title);

            // The ingest stream takes RTMP with variable frame rate and resolution.
            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setIngestionType("rtmp");
            cdnSettings.setFrameRate("variable");
            cdnSettings.setResolution("variable");

            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);
            stream.setCdn(cdnSettings);

            LiveStream streamInsert = youTubeService.liveStreams().insert("snippet,cdn", stream)
                    .execute();

            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            // Binds the new broadcast to the new stream; the ID stored below comes from the
            // broadcast this call returns.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind = youTubeService.liveBroadcasts().
                    bind(broadcastInsert.getId(), "id,contentDetails");
            liveBroadcastBind.setStreamId(streamInsert.getId());
            LiveBroadcast boundBroadcast = liveBroadcastBind.execute();

            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            String rtmpUrl = streamInsert.getCdn().getIngestionInfo().getIngestionAddress();
            String name = streamInsert.getCdn().getIngestionInfo().getStreamName();

            // The ingestion address and the stream name are joined with a slash: an address "A"
            // and a name "B" give "A/B".
            String streamUrl = rtmpUrl + "/" + name;

            streamInfo.setRtmpUrl(streamUrl);
            streamInfo.setBroadcastId(boundBroadcast.getId());
            streamInfo.setStreamId(streamInsert.getId());

            LiveStreamListResponse liveStreamListResponse;
            boolean active = false;
            // Posted before polling, so the caller can begin sending to the URL while this thread
            // waits for the stream to turn active.
            notifyBroadcasting(streamInfo.getRtmpUrl());
            // Poll until the ingestion stream reports "active"
            for (int i = 0; i <= 16; i++) {
                // Reached only after 16 polls (i = 0 to 15) have failed, each made after a
                // 2-second sleep, so about 32 seconds pass before the error is posted.
                if (i == 16) {
                    notifyError(ServiceError.YOUTUBE_CREATE_STREAM_ERROR);
                    return;
                }
                Thread.sleep(2 * 1000);

                if (isInterrupted()) {
                    notifyCompleted();
                    return;
                }

                liveStreamListResponse = youTubeService.liveStreams()
                        .list("status")
                        .setMine(true)
                        .execute();

                if (isInterrupted()) {
                    notifyCompleted();
                    return;
                }

                // A stream not in the list leaves active false. A null item list throws, which
                // ends in the Throwable handler as UNKNOWN_ERROR.
                for (LiveStream listedStream : liveStreamListResponse.getItems()) {
                    if (listedStream.getId().equals(streamInfo.getStreamId())) {
                        active = listedStream.getStatus().getStreamStatus().equals("active");
                        break;
                    }
                }
                if (active) {
                    break;
                }
            }

            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            // Asks for the testing state; the loop below confirms it, since the request alone is
            // not waited on.
            youTubeService.liveBroadcasts()
                    .transition("testing", streamInfo.getBroadcastId(), "status")
                    .execute();

            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            LiveBroadcastListResponse liveBroadcastListResponse;
            boolean shouldBreak = false;
            LiveBroadcast liveBroadcastForChat = null;
            // Poll until the broadcast reaches the "testing" life cycle state
            for (int i = 0; i <= 21; i++) {
                // Gives up after 21 polls (i = 0 to 20), each made after a 1-second sleep, which
                // is about 21 seconds in total.
                if (i == 21) {
                    notifyError(ServiceError.YOUTUBE_CREATE_STREAM_ERROR);
                    return;
                }
                if (isInterrupted()) {
                    notifyCompleted();
                    return;
                }
                Thread.sleep(1000);
                if (isInterrupted()) {
                    notifyCompleted();
                    return;
                }
                liveBroadcastListResponse = youTubeService.liveBroadcasts()
                        .list("status,snippet")
                        .setMine(true)
                        .execute();
                for (LiveBroadcast liveBroadcast : liveBroadcastListResponse.getItems()) {
                    if (liveBroadcast.getId().equals(streamInfo.getBroadcastId())) {
                        // The matching broadcast is kept even before it reaches testing, so its
                        // snippet is available below for the chat ID.
                        liveBroadcastForChat = liveBroadcast;
                        if (liveBroadcast.getStatus().getLifeCycleStatus().equals("testing")) {
                            shouldBreak = true;
                            break;
                        }
                    }
                }
                if (shouldBreak) {
                    break;
                }
            }

            // Any failure while reading the chat ID is printed and skipped, so the broadcast still
            // goes live without it.
            try {
                streamInfo.setLiveChatId(liveBroadcastForChat.getSnippet().getLiveChatId());
                TLogger.LOG("CreateStreamThread livechatId: " + streamInfo.getLiveChatId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isInterrupted()) {
                notifyCompleted();
                return;
            }

            // Moves the broadcast to live, then hands the filled-in streamInfo to the listener.
            youTubeService.liveBroadcasts().transition("live", streamInfo.getBroadcastId(), "status")
                    .execute();
            notifyStreamSuccess(streamInfo);
        } catch (InterruptedException e){
            notifyCompleted();
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            List<GoogleJsonError.ErrorInfo> errorInfoList = e.getDetails() == null ? null : e.getDetails().getErrors();
            if (errorInfoList != null && errorInfoList.size() > 0) {
                GoogleJsonError.ErrorInfo errorInfo = errorInfoList.get(0);
                if (errorInfo.getReason().equals("insufficientLivePermissions")) {
                    notifyError(ServiceError.YOUTUBE_NO_PERMISSIONS_TOO_MANY_STREAMS);
                    return;
                } else if (errorInfo.getReason().equals("liveStreamingNotEnabled")) {
                    notifyError(ServiceError.ACCOUNT_NOT_VERIFIED);
                    return;
                } else if (errorInfo.getReason().equals("livePermissionBlocked")) {
                    notifyError(ServiceError.ACCOUNT_BLOCKED);
                    return;
                }
            }
            notifyError(ServiceError.UNKNOWN_ERROR);
        } catch (UserRecoverableAuthIOException e) {
            // Also an IOException subclass. The recovery Intent is stored on the shared enum
            // constant so the listener can launch it.
            ServiceError error = ServiceError.YOUTUBE_NEED_PERMISSIONS;
            error.setAuthIntent(e.getIntent());
            notifyError(error);
            e.printStackTrace();
        } catch (IOException e) {
            // The error reaches the provider's listener; a cancel waiting on this run completes.
            notifyError(ServiceError.CONNECTION_ERROR);
            notifyCompleted();
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
            notifyError(ServiceError.UNKNOWN_ERROR);
        } finally {
            // Set on every way out of run, so a later cancel completes at once.
            restored = true;
        }
    }

    /**
     * Must be called before createStream to take effect. A null value makes run throw at the
     * isEmpty check and report UNKNOWN_ERROR.
     */
    public void setPreviousStreamInfo(StreamInfo previousStreamInfo) {
        this.streamInfo = previousStreamInfo;
    }
}
