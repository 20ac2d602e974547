/*
 * Polls the live chat of one YouTube stream on its own thread and passes each non-empty batch of
 * messages to a listener through a Handler, and it can also post a text message to that chat. The
 * caller sets up the thread with init, which stores the credential, the app name and the stream
 * info and then starts the thread. run builds the YouTube client into the youTube field and then
 * loops over list requests, so sendCommentSync can only reach the service once run has built that
 * client. The listener field is written by subscribe and unsubscribe and read on the Handler's
 * thread.
 */
package com.soltania.live.data.provider.youtube;

import android.os.Handler;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.soltania.live.data.Settings;
import com.soltania.live.data.provider.youtube.model.LiveMessage;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.interfaces.LiveChatListener;
import com.soltania.live.util.TLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LiveChatThread extends Thread {

    private GoogleAccountCredential credential;
    private YouTube youTube;

    private StreamInfo streamInfo;
    private String appName;

    private LiveChatListener listener;

    private Handler handler;

    public LiveChatThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sets only the interrupt flag. If the thread is in Thread.sleep, the InterruptedException
     * skips the inner IOException catch, so the outer catch ends run; otherwise the loop condition
     * stops it before the next poll.
     */
    public void destroyThread() {
        TLogger.LOG("LiveChatThread destroyThread");
        interrupt();
    }

    /**
     * Call this only once, because start on a thread that was already started throws
     * IllegalThreadStateException.
     */
    public void init(GoogleAccountCredential credential, String appName, StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
        this.appName = appName;
        this.credential = credential;
        start();
    }

    @Override
    public void run() {
        // This does nothing, since the thread was built without a Runnable.
        super.run();
        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTube = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName(appName).setRootUrl(Settings.getYoutubeRootUrl()).build();
            // Service and network errors count toward the limit of five, and a good poll never
            // resets the count. Five failures in total end the loop, even if they are spread out.
            int errorCount = 0;
            // A delay of zero makes the first poll run at once. After that, each wait is the
            // polling interval from the last response.
            long delay = 0L;
            // The first request has no page token. Each later request passes the previous
            // response's token, so each poll continues where the last one ended.
            String nextToken = null;
            while (!isInterrupted()) {
                try {
                    Thread.sleep(delay);
                    TLogger.LOG("LiveChatThread livechatId: " + streamInfo.getLiveChatId());
                    // setFields limits the response to the author, snippet, page-token and
                    // interval fields listed, and the snippet part is what the API needs.
                    LiveChatMessageListResponse response = youTube.liveChatMessages()
                            .list(streamInfo.getLiveChatId(), "snippet, authorDetails")
                            .setPageToken(nextToken)
                            .setFields("items(" +
                                    "authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl)," +
                                    "snippet(displayMessage,superChatDetails,publishedAt))," +
                                    "nextPageToken,pollingIntervalMillis")
                            .execute();

                    List<LiveMessage> liveMessages = new ArrayList<>();
                    List<LiveChatMessage> messages = response.getItems();
                    for (int i = 0; i < messages.size(); i++) {
                        LiveChatMessage message = messages.get(i);
                        // Each message has its own try block, so a message with no author details
                        // or no snippet is skipped and the rest of the batch is kept.
                        try {
                            LiveMessage liveMessage = new LiveMessage(message.getAuthorDetails().getDisplayName(), message.getSnippet().getDisplayMessage(), message.getAuthorDetails().getIsChatOwner());
                            liveMessages.add(liveMessage);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    if (liveMessages.size() > 0 && handler != null) {
                        // liveMessages is a new list for each poll, so later polls cannot change
                        // the batch this callback delivers. The listener is checked on the
                        // Handler's thread, so a batch that arrives after unsubscribe is dropped.
                        handler.post(() -> {
                            if (listener != null) {
                                listener.onNewMessages(liveMessages);
                            }
                        });
                    }

                    delay = response.getPollingIntervalMillis();
                    nextToken = response.getNextPageToken();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCount++;
                    // Retries after an error wait one second, whatever the last interval
                    // was.
                    delay = 1000L;
                    if (errorCount >= 5) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        TLogger.LOG("LiveChatThread leave run");
    }

    /**
     * Returns null on success, or else an error text. If the service gives error details, their
     * message is returned, and other IOExceptions give "Connection error". Everything else gives
     * "Unknown error", including service errors with no details and a youTube field that is still
     * null. GoogleJsonResponseException has to be caught before IOException, because it is a
     * subclass of it.
     */
    public String sendCommentSync(String text) {
        try {
            LiveChatMessage liveChatMessage = new LiveChatMessage();
            LiveChatMessageSnippet snippet = new LiveChatMessageSnippet();
            snippet.setType("textMessageEvent");
            snippet.setLiveChatId(streamInfo.getLiveChatId());
            LiveChatTextMessageDetails details = new LiveChatTextMessageDetails();
            details.setMessageText(text);
            snippet.setTextMessageDetails(details);
            liveChatMessage.setSnippet(snippet);
            youTube.liveChatMessages().insert("snippet", liveChatMessage).execute();
            return null;
        } catch (GoogleJsonResponseException serviceException) {
            if (serviceException.getDetails() != null) {
                return serviceException.getDetails().getMessage();
            }
        } catch (IOException e) {
            return "Connection error";
        } catch (Throwable e) {
        }
        return "Unknown error";
    }

    /**
     * The listener only gets the batches posted after this call.
     */
    public void subscribe(LiveChatListener listener) {
        this.listener = listener;
    }

    public void unsubscribe() {
        this.listener = null;
    }
}
