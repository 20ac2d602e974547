/*
 * Runs a YouTube live broadcast for an activity: it picks an account, checks Play services and the
 * network, creates the stream with CreateStreamThread, and then starts a LiveChatThread for the
 * chat. The stream ids, the account and the background flags are kept in Prefs. destroy writes
 * them, so that a later constructor can resume a stream that was live. The account picker, the
 * authorization screen and the Play services dialog return through onActivityResult as request
 * codes 1000, 1001 and 1002, and each of them goes back into startBroadcasting. Worker results
 * come back on the Handler made in the constructor.
 */
package com.soltania.live.data.provider.youtube;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.soltania.live.R;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.provider.BroadcastState;
import com.soltania.live.data.provider.ServiceError;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.interfaces.AccountPickerListener;
import com.soltania.live.interfaces.LiveChatListener;
import com.soltania.live.interfaces.OperationListener;
import com.soltania.live.interfaces.ProviderListener;
import com.soltania.live.interfaces.YoutubeOperationListener;
import com.soltania.live.interfaces.adapter.ProviderListenerAdapter;

import java.util.Arrays;

public class YoutubeProvider {

    public static final String LIVE_BROADCASTING_PAGE = "https://www.youtube.com/live_dashboard";
    /**
     * These are the OAuth scopes that the credential asks the user to grant.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.upload", "https://www.googleapis.com/auth/youtube.readonly"};

    private GoogleAccountCredential credential;
    private ProviderListener listener;
    private AccountPickerListener accountPickerListener;
    private Activity activity;
    private String streamPreviewUrl;

    private CreateStreamThread createThread;
    private DeleteStreamThread deleteThread;
    private LiveChatThread liveChatThread;

    /**
     * Moves from DEFAULT to CREATING, then to TESTING, then to STREAMING as the create callbacks
     * come in. It goes to ERROR on a failure and back to DEFAULT on deleteStream or destroy.
     */
    private BroadcastState state;
    private boolean backgroundMode;
    private String broadcastName;
    private Handler handler;

    public YoutubeProvider(Activity activity, ProviderListener listener) {
        this.activity = activity;
        // Binds to the Looper of the constructing thread, so the provider must be built on a
        // thread that has a Looper, such as the main thread.
        this.handler = new Handler();
        this.listener = listener;
        this.state = BroadcastState.DEFAULT;
        this.credential = GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        // These flags are the ones destroy wrote last time. They decide whether the saved stream
        // below is resumed.
        this.backgroundMode = Prefs.getBoolean("PREF_STREAM_MODE", false);
        boolean moveToBackgroundMode = Prefs.getBoolean("PREF_STREAM_BACKGROUND_MOVE_TO_BACK", false);
        boolean backgroundModeInProcess = Prefs.getBoolean("PREF_STREAM_BACKGROUND_IN_PROCESS", false);
        String url = Prefs.getString("PREF_RTMP_URL", null);
        if (!TextUtils.isEmpty(url)) {

            // All three flags have to be true. destroy always sets move-to-back to true, but it
            // sets in-process only when the state was STREAMING. So the stream resumes only if the
            // last provider was in background mode and streaming when it was destroyed.
            if (moveToBackgroundMode && backgroundMode && backgroundModeInProcess) {

                //restore saved stream info
                StreamInfo streamInfo = loadStreamInfo();

                //restore thread
                this.createThread = new CreateStreamThread(handler);
                createThread.setPreviousStreamInfo(streamInfo);
                createThread.restoreThread();
                this.credential.setSelectedAccountName(Prefs.getString("PREF_ACCOUNT_NAME", null));
                this.state = BroadcastState.STREAMING;
                this.streamPreviewUrl = "https://www.youtube.com/watch?v=" + streamInfo.getBroadcastId();

                //start thread for read live chat messages
                if (liveChatThread != null) {
                    liveChatThread.interrupt();
                }
                liveChatThread = new LiveChatThread(handler);
                liveChatThread.init(credential, "Example Stream App", streamInfo);

                // The 200 ms post sends onStreamSuccess after the constructor has returned.
                // destroy removes the post if it has not run yet.
                handler.postDelayed(() ->
                        listener.onStreamSuccess(streamInfo), 200);
            } else {
                //clear saved stream info
                saveStreamInfo(new StreamInfo());
                Prefs.save("PREF_START_TIME", 0L);
            }
        }
    }

    /**
     * Account should be selected before this method call
     */
    private void createBroadcast() {
        // Play services are checked before the network. A resolvable Play services problem shows a
        // dialog, and its result comes back as request 1002.
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (!isNetworkConnected()) {
            state = BroadcastState.ERROR;
            getListener().onError(ServiceError.CONNECTION_ERROR);
        } else {
            // Any earlier creation is cancelled before it is replaced, so that only one
            // CreateStreamThread reports to this provider.
            if (createThread != null) {
                createThread.cancel(null);
            }
            createThread = new CreateStreamThread(handler);
            createThread.setPreviousStreamInfo(loadStreamInfo());
            createThread.createStream(credential, "Example Stream App", broadcastName, new ProviderListener() {
                // Each callback updates streamPreviewUrl and state before it forwards to
                // getListener(). getListener() gives a no-op adapter once destroy has cleared the
                // listener.
                @Override
                public void onError(ServiceError error) {
                    streamPreviewUrl = null;
                    state = BroadcastState.ERROR;
                    getListener().onError(error);
                }

                @Override
                public void onStartCreatingStream() {
                    streamPreviewUrl = null;
                    state = BroadcastState.CREATING;
                    getListener().onStartCreatingStream();
                }

                @Override
                public void onStartBroadcasting(String url) {
                    streamPreviewUrl = null;
                    state = BroadcastState.TESTING;
                    getListener().onStartBroadcasting(url);
                }

                @Override
                public void onStreamSuccess(StreamInfo streamInfo) {
                    // The ids are saved so that the constructor can resume this stream after the
                    // activity is recreated.
                    saveStreamInfo(streamInfo);
                    state = BroadcastState.STREAMING;
                    streamPreviewUrl = "https://www.youtube.com/watch?v=" + streamInfo.getBroadcastId();
                    // Any old chat thread is stopped before a new one is started for this stream,
                    // so that only one thread polls the chat.
                    if (liveChatThread != null) {
                        liveChatThread.destroyThread();
                    }
                    if (liveChatThread != null) {
                        liveChatThread.interrupt();
                    }
                    liveChatThread = new LiveChatThread(handler);
                    liveChatThread.init(credential, "Example Stream App", streamInfo);
                    getListener().onStreamSuccess(streamInfo);
                }
            });
        }
    }

    /**
     * Stores the picker listener, so that the next account result from request 1000 goes to that
     * listener once instead of starting a broadcast.
     */
    public void changeAccount(AccountPickerListener accountPickerListener) {
        this.accountPickerListener = accountPickerListener;
        try {
            // 1000: account picker request
            activity.startActivityForResult(credential.newChooseAccountIntent(), 1000);
        } catch (Exception e) {
            this.state = BroadcastState.ERROR;
            if (this.listener != null) {
                this.listener.onError(ServiceError.GOOGLE_ACCOUNT_ERROR);
            }
        }
    }

    /**
     * The state goes back to DEFAULT and chat polling stops at once. The stream info is read
     * before cancel, and the remote delete runs only in the cancel callback, after the creation
     * has stopped. If there is no create thread or no stream info, onCompleted is called and
     * nothing is deleted.
     */
    public void deleteStream(YoutubeOperationListener listener) {
        this.state = BroadcastState.DEFAULT;
        if (liveChatThread != null) {
            liveChatThread.destroyThread();
        }
        if (createThread != null) {
            final StreamInfo streamInfo = createThread.getStreamInfo(); // save stream info for delete
            createThread.cancel(() -> {
                if (!streamInfo.isEmpty()) {
                    deleteThread = new DeleteStreamThread(handler);
                    deleteThread.deleteStream(credential, "Example Stream App", streamInfo, listener);
                } else {
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    /**
     * Writes the flags the constructor reads to resume a stream. For example, with background mode
     * on and the state at STREAMING, all three flags are saved as true, and the saved ids are
     * kept. Without background mode, the ids are overwritten with the values of a new StreamInfo,
     * and the start time is reset to zero.
     */
    public void destroy() {
        Prefs.save("PREF_STREAM_MODE", backgroundMode);
        Prefs.save("PREF_STREAM_BACKGROUND_MOVE_TO_BACK", true);
        Prefs.save("PREF_STREAM_BACKGROUND_IN_PROCESS", state == BroadcastState.STREAMING);
        if (!isBackgroundMode()) {
            saveStreamInfo(new StreamInfo());
            Prefs.save("PREF_START_TIME", 0L);
        }
        if (liveChatThread != null) {
            liveChatThread.destroyThread();
        }
        if (deleteThread != null) {
            deleteThread.cancel();
        }
        if (createThread != null) {
            createThread.cancel(null);
        }
        streamPreviewUrl = null;
        activity = null;
        state = BroadcastState.DEFAULT;
        this.listener = null;
        this.accountPickerListener = null;
        if (handler != null) {
            // Drops posted callbacks, including the delayed onStreamSuccess and pending chat
            // batches. Since handler is then null, a later sendMessage reply is dropped.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public String getBroadcastName() {
        return broadcastName;
    }

    public String getSelectedAccount() {
        return Prefs.getString("PREF_ACCOUNT_NAME", null);
    }

    public BroadcastState getState() {
        return state;
    }

    /**
     * Never returns null. A missing URL becomes an empty string and is stored that way.
     */
    public String getStreamPreviewUrl() {
        if (streamPreviewUrl == null) {
            streamPreviewUrl = "";
        }
        return streamPreviewUrl;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    /**
     * A picked account is saved and put on the credential. It goes to a waiting picker listener if
     * there is one; otherwise the broadcast starts. When authorization or Play services succeed,
     * startBroadcasting is tried again, while a failed Play services result reports
     * GOOGLE_PLAY_SERVICE_MISSING.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000: // account picker
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Prefs.save("PREF_ACCOUNT_NAME", accountName);
                        credential.setSelectedAccountName(accountName);
                        if (accountPickerListener != null) {
                            accountPickerListener.onAccountSelected(accountName);
                            accountPickerListener = null; // do it only once
                        } else if (activity != null) {
                            startBroadcasting(activity);
                        }
                    }
                }
                break;
            case 1001: // authorization
                if (resultCode == Activity.RESULT_OK) {
                    startBroadcasting(activity);
                }
                break;
            case 1002: // Google Play services
                if (resultCode != Activity.RESULT_OK) {
                    this.state = BroadcastState.ERROR;
                    getListener().onError(ServiceError.GOOGLE_PLAY_SERVICE_MISSING);
                } else {
                    startBroadcasting(activity);
                }
                break;
        }
    }

    /**
     * Starts the given intent with request code 1001. On RESULT_OK, onActivityResult then tries
     * startBroadcasting again.
     */
    public void requestAuth(Intent intent) {
        try {
            activity.startActivityForResult(intent, 1001);
        } catch (Exception e) {
            this.state = BroadcastState.ERROR;
            if (this.listener != null) {
                this.listener.onError(ServiceError.GOOGLE_ACCOUNT_ERROR);
            }
        }
    }

    /**
     * Sends on a new thread, because sendCommentSync blocks on the network. If there is no chat
     * thread yet, nothing is sent and the listener is never called.
     */
    public void sendMessage(String message, OperationListener listener) {
        (new Thread(() -> {
            if (liveChatThread != null) {
                String error = liveChatThread.sendCommentSync(message);
                // The reply goes back to the handler's thread, unless destroy has cleared it. An
                // empty or null error means success.
                Handler replyHandler = handler;
                if (replyHandler != null) replyHandler.post(() -> {
                    if (listener != null) {
                        if (TextUtils.isEmpty(error)) {
                            listener.onCompleted();
                        } else {
                            listener.onError(error);
                        }
                    }
                });
            }
        })).start();
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    /**
     * Shows a dialog that cannot be cancelled or dismissed by touching outside it. The positive
     * button opens the live dashboard page in a viewer, and a failure to start that page is only
     * logged.
     */
    public void showAccountVerificationAlert(final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.error_account_prompt));
        builder.setNegativeButton(R.string.cancel, negativeListener);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.open_youtube_account, (dialogInterface, i) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeProvider.LIVE_BROADCASTING_PAGE));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * With a saved account, the broadcast is created at once. Without one, the picker opens with
     * request 1000, and its result comes back through onActivityResult to this method. The
     * activity passed in is used only for the picker, while the checks in createBroadcast use the
     * stored activity.
     */
    public void startBroadcasting(Activity activity) {
        String accountName = Prefs.getString("PREF_ACCOUNT_NAME", null);
        if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            createBroadcast();
        } else {
            // Start a dialog from which the user can choose an account
            try {
                activity.startActivityForResult(credential.newChooseAccountIntent(), 1000);
            } catch (Exception e) {
                this.state = BroadcastState.ERROR;
                if (this.listener != null) {
                    this.listener.onError(ServiceError.GOOGLE_ACCOUNT_ERROR);
                }
            }
        }
    }

    /**
     * Does nothing before the first stream succeeds. Every stream success starts a new chat thread
     * with no listener, so subscribe again after each onStreamSuccess.
     */
    public void subscribeForChat(LiveChatListener listener) {
        if (liveChatThread != null) {
            liveChatThread.subscribe(listener);
        }
    }

    public void unsubscribeFromChat() {
        if (liveChatThread != null) {
            liveChatThread.unsubscribe();
        }
    }

    /**
     * A no-op adapter is used in place of a null listener, so the worker callbacks that arrive
     * after destroy do not fail.
     */
    private ProviderListener getListener() {
        return listener == null ? new ProviderListenerAdapter() : listener;
    }

    /**
     * Counts as connected only when there is an active network and it reports that it is
     * connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private boolean isPlayServicesAvailable() {
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Rebuilds the stream info from Prefs in the order stream id, broadcast id, RTMP URL, live
     * chat id. These are the keys that saveStreamInfo writes.
     */
    private StreamInfo loadStreamInfo() {
        return new StreamInfo(Prefs.getString("PREF_STREAM_ID", null),
                Prefs.getString("PREF_BROADCAST_ID", null),
                Prefs.getString("PREF_RTMP_URL", null),
                Prefs.getString("PREF_LIVECHAT_ID", null));
    }

    private void saveStreamInfo(StreamInfo streamInfo) {
        Prefs.save("PREF_BROADCAST_ID", streamInfo.getBroadcastId());
        Prefs.save("PREF_STREAM_ID", streamInfo.getStreamId());
        Prefs.save("PREF_RTMP_URL", streamInfo.getRtmpUrl());
        Prefs.save("PREF_LIVECHAT_ID", streamInfo.getLiveChatId());
    }

    /**
     * Errors the user can fix get the Play services dialog, and its result comes back as request
     * 1002. Other errors set ERROR and report GOOGLE_PLAY_SERVICE_MISSING at once.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
        } else {
            this.state = BroadcastState.ERROR;
            getListener().onError(ServiceError.GOOGLE_PLAY_SERVICE_MISSING);
        }
    }

    private void showPlayServicesError(final int connectionStatusCode) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionStatusCode, 1002);
        dialog.show();
    }
}
