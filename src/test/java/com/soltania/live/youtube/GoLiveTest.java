/*
 * Runs the live broadcast flow from StreamActivity's own buttons and checks it on the screen, in
 * the YouTube API served through Tube and in the ingest directory. launch wraps the provider's
 * listener in a proxy. The proxy forwards each call, then records the method name, the provider
 * state and the preparing text visible at that moment, giving an ordered trace of the start.
 * Between steps, tests change the account, Play services status, network and consent shadows.
 * stopAndReset restores those shared statics and stops any broadcast still active, so the next
 * test starts from DEFAULT.
 */
package com.soltania.live.youtube;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.soltania.live.R;
import com.soltania.live.activity.StreamActivity;
import com.soltania.live.adapter.LiveChatAdapter;
import com.soltania.live.data.*;
import com.soltania.live.data.provider.BroadcastState;
import com.soltania.live.data.provider.youtube.YoutubeProvider;
import com.soltania.live.host.*;
import com.soltania.live.interfaces.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The live flow from StreamActivity's own buttons, checked on the screen, the YouTube stand-in and the ingest. */
@RunWith(RobolectricTestRunner.class)
public class GoLiveTest {
    final AppHost host = new AppHost();
    final List<String> seen = new ArrayList<>();
    /**
     * Replaced after each recreate, since yt() reads the provider from the current activity.
     */
    StreamActivity app;

    YoutubeProvider yt() {
        return app.getYoutubeProvider();
    }

    String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * The latest dialog is null when none has been shown yet.
     */
    static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Launches the app, noting each provider step with the state and the preparing text shown after it. */
    void launch() throws Exception {
        app = (StreamActivity) host.launch(true);
        // Reflection swaps the private listener field; the original object is kept and still
        // receives every call first.
        Field f = YoutubeProvider.class.getDeclaredField("listener");
        f.setAccessible(true);
        Object screen = f.get(yt());
        f.set(yt(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ProviderListener.class}, (p, m, a) -> {
            // Forwards first, so the state and text recorded are those after the screen has
            // handled the step; any return value is passed through.
            Object r = m.invoke(screen, a);
            // A dash records that the preparing container is hidden; otherwise the text of the
            // switcher's current view is recorded.
            seen.add(m.getName() + " " + yt().getState() + " " + (host.view("preparing_container").getVisibility() != View.VISIBLE ? "-"
                    : ((TextView) ((TextSwitcher) host.view("preparing_message")).getCurrentView()).getText()));
            return r;
        }));
    }

    void goLive() throws Exception {
        // Runs start and pick, then polls until the provider reaches STREAMING.
        host.until("click:start_container;pick", () -> yt().getState() == BroadcastState.STREAMING);
    }

    /** The phone also has this Google account, chosen earlier in the app; the stand-in answers it with the reason. */
    void account(String email, String reason) throws Exception {
        // Adds the account to the account manager, stores it as the chosen account and registers
        // it with Tube. A null reason is sent as JSON null, not omitted.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        Prefs.save("PREF_ACCOUNT_NAME", email);
        Tube.call("POST", "stub/account", email, new JSONObject().put("email", email).put("error", reason == null ? JSONObject.NULL : reason).toString());
    }

    @After
    public void stopAndReset() throws Exception {
        // Reset because one test switches the default locale to Japan.
        Locale.setDefault(Locale.US);
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
        ShadowGoogleAuthUtil.ACCOUNTS_NEEDING_CONSENT.clear();
        // Stops through the UI only when a broadcast is still active, ending with a wait step
        // before the next test.
        if (app != null && yt() != null && yt().getState() != BroadcastState.DEFAULT) {
            host.run("click:stop;click:stop_stream_button;wait:300");
        }
    }

    @Test
    public void startGoesLiveWithTheSettingsTimerAndShare() throws Exception {
        launch();
        // The broadcast checks below expect unlisted privacy and low latency after these two
        // clicks.
        host.run("click:privacy;click:latency");
        goLive();
        assertEquals(Phone.ACCOUNT, yt().getSelectedAccount());
        // Exactly three listener calls are recorded: creating and then testing, each with its
        // preparing message, then streaming with the preparing text hidden.
        assertEquals("[onStartCreatingStream CREATING " + app.getString(R.string.alert_creating_youtube_stream2)
                + ", onStartBroadcasting TESTING " + app.getString(R.string.alert_creating_youtube_stream3)
                + ", onStreamSuccess STREAMING -]", seen.toString());
        String id = Prefs.getString("PREF_BROADCAST_ID", null);
        JSONObject b = Tube.find("liveBroadcasts", id, Phone.ACCOUNT);
        assertEquals("Live stream", b.getJSONObject("snippet").getString("title"));
        // Joined into one string so that a failure shows both values.
        assertEquals("live unlisted", b.getJSONObject("status").getString("lifeCycleStatus") + " " + b.getJSONObject("status").getString("privacyStatus"));
        // opt gives null for an absent key, which concatenates as null, so latencyPreference must
        // be unset while enableLowLatency is true.
        assertEquals("true null", b.getJSONObject("contentDetails").opt("enableLowLatency") + " " + b.getJSONObject("contentDetails").opt("latencyPreference"));
        JSONObject s = Tube.find("liveStreams", b.getJSONObject("contentDetails").getString("boundStreamId"), Phone.ACCOUNT);
        assertEquals("active", s.getJSONObject("status").getString("streamStatus"));
        JSONObject ingest = s.getJSONObject("cdn").getJSONObject("ingestionInfo");
        String name = ingest.getString("streamName");
        // The stored RTMP URL is the ingestion address, a slash and the stream name. The ingest
        // holds exactly one file under that name.
        assertEquals(ingest.getString("ingestionAddress") + "/" + name, Prefs.getString("PREF_RTMP_URL", null));
        assertEquals(1, new File("target/ingest").listFiles((d, n) -> n.startsWith(name)).length);

        // Waits for the timer to show and then to change, which proves it ticks; the value is
        // digits, a colon and two digits.
        host.until("", () -> !text("live_time").isEmpty());
        String first = text("live_time");
        host.until("", () -> !text("live_time").equals(first));
        assertTrue(text("live_time").matches("\\d+:\\d\\d"));
        host.run("click:share");
        // Share starts a chooser whose wrapped intent carries the watch link built from the
        // broadcast id.
        assertEquals("https://www.youtube.com/watch?v=" + id, ((Intent) shadowOf(app).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chatShowsOthersWithTheBadgeAndSendsMine() throws Exception {
        launch();
        goLive();
        String chat = Prefs.getString("PREF_LIVECHAT_ID", null);
        RecyclerView list = (RecyclerView) host.view("chat_view");
        LiveChatAdapter items = (LiveChatAdapter) list.getAdapter();
        // Sending is disabled while the comment field is empty.
        assertFalse(host.view("send_button").isEnabled());
        // Another user's message posted straight to Tube must reach the list and raise the
        // new-message badge.
        Tube.chat(chat, "friend@example.com", "Hello from a friend");
        host.until("", () -> items.getItemCount() == 1);
        assertEquals(View.VISIBLE, host.view("new_message").getVisibility());

        // Opening the chat hides the badge.
        host.until("click:chat", () -> host.view("new_message").getVisibility() == View.GONE);
        host.run("type:comment=Hi friend");
        assertTrue(host.view("send_button").isEnabled());
        host.until("click:send_button", () -> text("comment").isEmpty());
        // Read back from the API, index 1 is expected to be the message just sent, with this
        // account as its author.
        JSONObject sent = Tube.call("GET", "youtube/v3/liveChat/messages?part=snippet,authorDetails&liveChatId=" + chat, "friend@example.com", null)
                .getJSONArray("items").getJSONObject(1);
        assertEquals("Hi friend " + Phone.ACCOUNT, sent.getJSONObject("snippet").getString("displayMessage") + " " + sent.getJSONObject("authorDetails").getString("displayName"));
        host.until("", () -> items.getItemCount() == 2);
        // The newest item comes first in the adapter and is marked as mine.
        assertTrue(items.getAdapterItems().get(0).isMy());
        // Built from each visible row's first two text views, author and text, in list order.
        String shown = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            shown += ((TextView) item.getChildAt(0)).getText() + ": " + ((TextView) item.getChildAt(1)).getText() + "; ";
        }
        assertEquals("me@example.com: Hi friend; friend@example.com: Hello from a friend; ", shown);

        // a message sent through the provider of a destroyed activity: its reply is dropped, nothing fails
        List<Throwable> failed = new java.util.concurrent.CopyOnWriteArrayList<>(); // added to on the worker thread
        // Uncaught exceptions on any thread are collected instead of ending the run; the previous
        // handler is restored below.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.add(e));
        // Keeps the provider of the activity that is about to be recreated.
        YoutubeProvider destroyed = yt();
        host.run("recreate");
        app = (StreamActivity) host.activity;
        destroyed.sendMessage("Bye", null);
        // Polls Tube up to 50 times, 100 ms apart (about five seconds at most), until the message
        // appears.
        for (int i = 0; i < 50 && !Tube.call("GET", "youtube/v3/liveChat/messages?part=snippet&liveChatId=" + chat, Phone.ACCOUNT, null).toString().contains("Bye"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the reply would be posted now
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // No thread failed while the reply to the destroyed provider was handled.
        assertEquals(Collections.emptyList(), failed);
    }

    @Test
    public void backWarnsAndStopDeletesBroadcastStreamAndRecording() throws Exception {
        launch();
        // Enables saving, so a recording file is written under .streams while live.
        host.run("click:save_video");
        goLive();
        String id = Prefs.getString("PREF_BROADCAST_ID", null), stream = Prefs.getString("PREF_STREAM_ID", null);
        File temp = new File(app.getExternalFilesDir(null), ".streams");
        assertEquals(1, temp.listFiles().length);
        host.run("back");
        // Back does not leave while live; it shows a toast and the stop container instead.
        assertEquals(app.getString(R.string.alert_stop_stream), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, host.view("stop_container").getVisibility());
        // Stopping without saving deletes the broadcast and the stream from the API and removes
        // the .streams folder.
        host.until("click:stop_stream_button", () -> !dialogShowing());
        assertNull(Tube.find("liveBroadcasts", id, Phone.ACCOUNT));
        assertNull(Tube.find("liveStreams", stream, Phone.ACCOUNT));
        assertFalse(temp.exists());
    }

    @Test
    public void stopAndSaveCompletesTheBroadcastAndMovesTheRecordingToTheGallery() throws Exception {
        Locale.setDefault(Locale.JAPAN); // dates written with slashes, as the name is
        launch();
        host.run("type:broadcast_name=Day 1/2");
        goLive();
        String id = Prefs.getString("PREF_BROADCAST_ID", null);
        // The single recording under .streams; its size while live is kept to compare with the
        // gallery copy.
        File recording = new File(app.getExternalFilesDir(null), ".streams").listFiles()[0];
        long recorded = recording.length();
        // Stop and save completes the broadcast instead of deleting it.
        host.until("click:stop;click:stop_stream_save", () -> !dialogShowing());
        assertEquals(String.format(app.getString(R.string.saved_to_gallery), recording.getName()), ShadowToast.getTextOfLatestToast());
        assertEquals("complete", Tube.find("liveBroadcasts", id, Phone.ACCOUNT).getJSONObject("status").getString("lifeCycleStatus"));
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY); // what a gallery lists
        // Looks the video up by display name, reading its id, relative path and pending flag.
        Cursor gallery = app.getContentResolver().query(videos, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.IS_PENDING}, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{recording.getName()}, null);
        assertTrue(gallery.moveToFirst());
        // Stored under DCIM/broadcasts with IS_PENDING 0, so the insert has finished and the item
        // is not pending.
        assertEquals("DCIM/broadcasts 0", gallery.getString(1) + " " + gallery.getInt(2));
        // The gallery copy is at least as large as the recording was while live, and the original
        // file is gone.
        assertTrue(app.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(videos, gallery.getLong(0)), "r").getStatSize() >= recorded);
        assertFalse(recording.exists());
    }

    @Test
    public void youtubeErrorReasonsReachTheUserAsTheirMessages() throws Exception {
        launch();
        // Each case pairs an account with the error reason Tube returns for it and the toast the
        // user must see.
        String[][] cases = {{"blocked@example.com", "livePermissionBlocked", app.getString(R.string.error_stream_user_blocked)},
                {"busy@example.com", "insufficientLivePermissions", app.getString(R.string.error_no_permissions)},
                {"quota@example.com", "quotaExceeded", app.getString(R.string.error_stream_creating)}};
        for (String[] c : cases) {
            account(c[0], c[1]);
            // After each failed start the start container is visible again, so the next case can
            // click it.
            host.until("click:start_container", () -> c[2].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, host.view("start_container").getVisibility());
        }
        // This reason shows a dialog instead of a toast, and its positive button opens the live
        // broadcasting page.
        account("unverified@example.com", "liveStreamingNotEnabled");
        host.until("click:start_container", GoLiveTest::dialogShowing);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_account_prompt), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the click's work runs before the started activity is read.
        shadowMainLooper().idle();
        assertEquals(YoutubeProvider.LIVE_BROADCASTING_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void playServicesNetworkAndConsentErrors() throws Exception {
        launch();
        // With Play services reported missing, start shows a dialog that mentions Google Play
        // services; the status is set back afterwards.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        host.until("click:start_container;pick", GoLiveTest::dialogShowing);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Google Play services"));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, start shows the connection error toast; the saved network info
        // is restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        host.until("click:start_container", () -> app.getString(R.string.error_connection).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(network).setActiveNetworkInfo(connected);

        account("consent@example.com", null);
        // For an account that needs consent, start launches the consent activity for result
        // instead of creating a broadcast.
        ShadowGoogleAuthUtil.ACCOUNTS_NEEDING_CONSENT.add("consent@example.com");
        host.until("click:start_container", () -> shadowOf(app).peekNextStartedActivityForResult() != null);
        assertEquals("com.google.android.gms.auth.CONSENT", shadowOf(app).peekNextStartedActivityForResult().intent.getAction());
        ShadowGoogleAuthUtil.ACCOUNTS_NEEDING_CONSENT.clear();
        String mine = "youtube/v3/liveBroadcasts?mine=true&part=id";
        // Counts this account's broadcasts before allowing, so one more broadcast afterwards shows
        // that the start carried on.
        int before = Tube.call("GET", mine, "consent@example.com", null).getJSONArray("items").length();
        host.until("allow", () -> yt().getState() == BroadcastState.TESTING); // the start goes on with the consent
        assertEquals(before + 1, Tube.call("GET", mine, "consent@example.com", null).getJSONArray("items").length());
    }

    @Test
    public void aLiveScreenStreamIsRestoredWhenTheActivityIsCreatedAgain() throws Exception {
        launch();
        // Switches to the screen source and waits until the preview size shows the current size of
        // the fragment, found through IBroadcast.
        host.until("click:screen", () -> app.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IBroadcast
                && text("preview_size_view").equals(Settings.formatPreviewText(app,
                ((IBroadcast) app.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getCurrentSize())));
        // Waits until the capture consent is requested; allow then answers it, and the status
        // reaches in progress.
        host.until("click:start_container;pick", () -> shadowOf(app).peekNextStartedActivityForResult() != null);
        host.until("allow", () -> text("status").equals(app.getString(R.string.screen_streaming_message_in_progress)));
        String id = Prefs.getString("PREF_BROADCAST_ID", null);

        host.run("back"); // leaves the screen stream live; the system destroys the activity, the user opens the app again
        assertTrue(app.isFinishing());
        // recreate gives a new activity, and app is reassigned so that yt() reads its provider.
        host.run("recreate");
        app = (StreamActivity) host.activity;
        // The new activity shows the live controls, and its provider is STREAMING with the same
        // broadcast id.
        host.until("", () -> host.view("live_top_container").getVisibility() == View.VISIBLE);
        assertEquals(BroadcastState.STREAMING, yt().getState());
        host.run("click:share");
        assertEquals("https://www.youtube.com/watch?v=" + id, ((Intent) shadowOf(app).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        host.until("click:stop;click:stop_stream_button", () -> !dialogShowing()); // the restored stream stops
        // Stopping from the restored activity completes the broadcast.
        assertEquals("complete", Tube.find("liveBroadcasts", id, Phone.ACCOUNT).getJSONObject("status").getString("lifeCycleStatus"));
    }
}
