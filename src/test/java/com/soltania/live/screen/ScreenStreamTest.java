/*
 * Exercises screen streaming end to end in three ways. The app's screen fragment starts
 * ScreenStreamerService after screen-capture consent. The library's ScreenStreamer is also used
 * directly against the same service, and the service is sent commands through intents.
 * AppHost.until runs steps and then polls a condition. Results are read from the status text, the
 * floating HeartbeatView in the service's window manager, the encoder field read by reflection,
 * preferences and the ingest files probed with ffprobe. The service controller is shared with
 * AppHost, so a test destroys it itself when it needs the service's final events.
 */
package com.soltania.live.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Messenger;
import android.view.WindowManager;
import android.widget.TextView;

import com.soltania.avlib.IScreenStreamerEvents;
import com.soltania.avlib.ScreenStreamer;
import com.soltania.avlib.ScreenStreamerEvent;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.live.R;
import com.soltania.live.activity.StreamActivity;
import com.soltania.live.component.HeartbeatView;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.ScreenStreamerService;
import com.soltania.live.data.Settings;
import com.soltania.live.data.provider.BroadcastState;
import com.soltania.live.fragment.ScreenStreamFragment;
import com.soltania.live.host.AppHost;
import com.soltania.live.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenStreamTest {
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<ScreenStreamerService> service = host.screenService;
    /**
     * Appended from listener and handler callbacks while the test thread polls its size, hence a
     * copy-on-write list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    String status() {
        return ((TextView) host.view("status")).getText().toString();
    }

    /**
     * True while any HeartbeatView is attached to the service's window manager.
     */
    boolean floating() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews().stream().anyMatch(v -> v instanceof HeartbeatView);
    }

    /**
     * Switches the launched app to the screen source and waits until the preview size text matches
     * the fragment's current size, which marks initialization as done.
     */
    StreamActivity screenSource() throws Exception {
        StreamActivity activity = (StreamActivity) host.launch(true);
        host.until("click:screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScreenStreamFragment);
        ScreenStreamFragment screen = (ScreenStreamFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String size = Settings.formatPreviewText(activity, screen.getCurrentSize()); // shown by onInited -> onInitCompleted
        host.until("", () -> ((TextView) host.view("preview_size_view")).getText().toString().equals(size));
        return activity;
    }

    /** Start, until the screen-capture consent is asked. */
    ScreenStreamFragment start(StreamActivity activity, String steps) throws Exception {
        // Runs the steps until the activity has started something for result. filterEquals then
        // checks that it is the screen-capture consent intent by action, data, type, class and
        // categories, not extras.
        host.until(steps, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.filterEquals(
                activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()));
        return (ScreenStreamFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void screenGoesLiveOnYouTubeWithPlaceholderAndMicAndStopEndsIt() throws Exception {
        StreamActivity activity = screenSource();
        ScreenStreamFragment screen = start(activity, "click:start_container;pick");
        host.until("allow", screen::isStarted);
        MediaCodec encoder = ReflectionHelpers.getField(service.get(), "videoEncoder"); // bitrate set by onInited
        // KEY_BIT_RATE is in bits per second. The repeat interval is one frame at 30 frames a
        // second in microseconds, 1000000 / 30 = 33333.
        assertEquals(2048000, encoder.getInputFormat().getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(1000000 / 30, encoder.getInputFormat().getInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER)); // µs
        // The channel used for a YouTube broadcast, unlike the default channel checked in
        // serviceCommandsAndMessages.
        assertEquals("screen_recording_youtube", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(floating());
        // The preparing message holds a %d countdown; replacing it with [1-9] matches any single
        // nonzero digit.
        host.until("", () -> status().matches(activity.getString(R.string.screen_streaming_message_preparing).replace("%d", "[1-9]")));
        host.until("", () -> status().equals(activity.getString(R.string.screen_streaming_message_in_progress)));
        assertEquals(BroadcastState.STREAMING, activity.getYoutubeProvider().getState()); // live on the YouTube stand-in
        // Read while live, because after the stop the ingest file is found by the last path
        // segment of this URL.
        String url = Prefs.getString("PREF_RTMP_URL", null);

        host.until("click:stop;click:stop_stream_button", () -> !screen.isStarted() && !floating());
        assertEquals(activity.getString(R.string.screen_streaming_stopped), status());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The native status is 0 after the stop, where the other tests read 3 while a stream is
        // live.
        assertEquals(0, NativeCalls.getStreamerStatus());
        String name = url.substring(url.lastIndexOf('/') + 1);
        File[] flv = new File("target/ingest").listFiles((d, n) -> n.startsWith(name));
        Process probe = new ProcessBuilder("ffprobe", "-v", "quiet", "-count_packets", "-show_entries",
                "stream=codec_name,nb_read_packets", "-of", "csv=p=0", flv[0].getPath()).start();
        // The \A delimiter makes next() return the whole output at once.
        String streams = new Scanner(probe.getInputStream()).useDelimiter("\\A").next();
        // Each output line is codec,packet count; [1-9]\d\d requires at least 100 packets.
        assertTrue(streams, streams.matches("(?s).*h264,[1-9]\\d\\d.*")); // the placeholder, at 30 frames a second while preparing
        assertTrue(streams, streams.matches("(?s).*pcm_s16le,[1-9]\\d\\d.*")); // the microphone
    }

    @Test
    public void refusedCaptureEndsTheStreamAndBackLeavesALiveScreenStream() throws Exception {
        StreamActivity activity = screenSource();
        start(activity, "click:start_container;pick");
        // Answers the consent with RESULT_CANCELED and no data, as a refusal.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.until("", () -> activity.getYoutubeProvider().getState() == BroadcastState.DEFAULT); // ERROR_PERMISSIONS ends it
        // The broadcast id is gone once the refused start has ended the broadcast.
        assertNull(Prefs.getString("PREF_BROADCAST_ID", null));

        ScreenStreamFragment screen = start(activity, "click:start_container");
        host.until("allow", () -> screen.isStarted() && activity.getYoutubeProvider().getState() == BroadcastState.STREAMING);
        // Back finishes the activity while the stream continues, and a second of polling later the
        // native status still reads 3.
        host.run("back");
        assertTrue(activity.isFinishing());
        long later = System.currentTimeMillis() + 1000;
        host.until("", () -> System.currentTimeMillis() > later);
        assertEquals(3, NativeCalls.getStreamerStatus());
        service.get().onTaskRemoved(null); // swiped away: the stream ends
        // The status is 0 right after onTaskRemoved returns, and the stored RTMP URL is cleared.
        assertEquals(0, NativeCalls.getStreamerStatus());
        assertNull(Prefs.getString("PREF_RTMP_URL", null));
        // Destroyed here because the controller is shared with the host.
        service.destroy();
    }

    @Test
    public void serviceCommandsAndMessages() throws Exception {
        Activity activity = host.launch(true); // the library's own use, beside the app's camera screen
        // The library's streamer is given the service class and talks to it with its own listener,
        // apart from the app's fragment.
        ScreenStreamer streamer = new ScreenStreamer(ScreenStreamerService.class);
        streamer.onCreate(activity);
        IScreenStreamerEvents listener = new IScreenStreamerEvents() {
            public void onStreamStateChanged(ScreenStreamerEvent e) { events.add(e.name()); }
            public void onInited(boolean started) { events.add("inited " + started); }
        };
        streamer.onResume(listener);
        // The first two events, per the expected list below, are STREAM_STOPPED and inited false.
        host.until("", () -> events.size() == 2);
        // With the microphone permission denied, a granted capture result still ends in
        // ERROR_PERMISSIONS.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The same request code is passed in every onActivityResult call of this test.
        streamer.onActivityResult(842, Activity.RESULT_OK, Phone.screenCaptureResult());
        host.until("", () -> events.size() == 3);
        assertEquals("[STREAM_STOPPED, inited false, ERROR_PERMISSIONS]", events.toString());

        // the screen needs no camera; without a projection (the capture intent lost) the start stops at once
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        streamer.setServerUrl("rtmp://127.0.0.1:19350/live2/screen-rules-" + System.nanoTime());
        // A null result intent stands for the lost capture intent; the fresh nanoTime name keeps
        // each attempt's ingest file separate.
        streamer.onActivityResult(842, Activity.RESULT_OK, null);
        host.until("", () -> events.size() == 4);
        assertEquals("STREAM_STOPPED", events.get(3));
        // The service leaves the foreground after the failed start.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // streams through a network link that is later dropped
        List<Socket> link = new CopyOnWriteArrayList<>();
        // A relay with one connection on a free loopback port. It accepts the streamer, connects
        // to the ingest on 19350 and copies bytes both ways, so closing its sockets cuts the link.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                link.add(server.accept());
                link.add(new Socket("127.0.0.1", 19350));
                // The reverse direction runs on its own thread because transferTo blocks until its
                // input ends.
                new Thread(() -> copy(link.get(1), link.get(0))).start();
                copy(link.get(0), link.get(1));
            } catch (IOException ignored) {
            }
        }).start();
        // Cleared so that the next expected list starts from this stream.
        events.clear();
        streamer.setServerUrl("rtmp://127.0.0.1:" + server.getLocalPort() + "/live2/screen-rules-" + System.nanoTime());
        streamer.onActivityResult(842, Activity.RESULT_OK, Phone.screenCaptureResult());
        // Pausing and resuming right after the start detaches and reattaches the listener while
        // the start is under way.
        streamer.onPause();
        streamer.onResume(listener); // the status request resyncs
        // Waits for three events together with native status 3, so the list is compared only once
        // everything has arrived.
        host.until("", () -> events.size() == 3 && NativeCalls.getStreamerStatus() == 3);
        // The expected list has STREAM_STARTED twice, before inited true.
        assertEquals("[STREAM_STARTED, STREAM_STARTED, inited true]", events.toString());
        assertEquals("screen_recording", shadowOf(service.get()).getLastForegroundNotification().getChannelId()); // the default one

        // the app's commands: preparing timer ticks to the attached client, then completes; a repeat reports completion
        events.clear();
        // Each message is recorded as its what and obj, for example 579 1500.
        Messenger client = new Messenger(new Handler(m -> events.add(m.what + " " + m.obj)));
        // The client messenger is attached with the first command, before the command that carries
        // the 1500 interval.
        for (Intent i : new Intent[]{command(276).putExtra("pro_messenger", client), command(654).putExtra("arg_interval", 1500), command(391)}) {
            activity.startService(i);
        }
        // Waits for the first 324 message. The repeated 654 command below must then bring the
        // total to four.
        host.until("", () -> events.contains("324 null"));
        activity.startService(command(654));
        host.until("", () -> events.size() == 4);
        // Two 579 messages, the first carrying 1500 and the second any number, then two 324
        // messages with no object.
        assertTrue(events.toString(), events.toString().matches("\\[579 1500, 579 \\d+, 324 null, 324 null]"));
        assertTrue(floating());
        activity.startService(command(876)); // stop: detaches the client, removes the floating view
        activity.startService(command(654));
        // The unchanged count of four shows that the 654 sent after the stop added no message.
        host.until("", () -> !floating());
        assertEquals(4, events.size());

        events.clear();
        // Closing both relay sockets also ends both copy threads.
        for (Socket s : link) {
            s.close(); // the connection is lost
        }
        host.until("", () -> events.size() == 2);
        // A dropped link reports STREAM_STOPPED and then ERROR_CONNECTION.
        assertEquals("[STREAM_STOPPED, ERROR_CONNECTION]", events.toString());
        assertFalse(streamer.isStreaming());
        server.close();
        ShadowMediaCodecList.reset(); // no AVC encoder: the start stops at once
        streamer.setServerUrl("rtmp://127.0.0.1:19350/live2/screen-rules-" + System.nanoTime());
        streamer.onActivityResult(842, Activity.RESULT_OK, Phone.screenCaptureResult());
        host.until("", () -> events.size() == 3);
        // This failed start adds only STREAM_STOPPED, at index 2.
        assertEquals("STREAM_STOPPED", events.get(2));
        assertFalse(streamer.isStreaming());
        // Destroying the service sends one more STREAM_STOPPED to the listener.
        service.destroy();
        host.until("", () -> events.size() == 4);
        assertEquals("STREAM_STOPPED", events.get(3));
    }

    /**
     * Builds a service intent with the command number in the service_cmd extra.
     */
    Intent command(int cmd) {
        return new Intent(app, ScreenStreamerService.class).putExtra("service_cmd", cmd);
    }

    /**
     * Copies until the input ends or either socket fails. The exception is dropped because closing
     * the sockets is how the copy is meant to end.
     */
    static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }
}
