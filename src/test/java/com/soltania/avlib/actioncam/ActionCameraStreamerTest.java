/*
 * Drives ActionCameraStreamer through its lifecycle under Robolectric with a scripted camera,
 * recording every listener callback in order and checking it against expected sequences. JUnit
 * makes a new instance per test, so the instance initializer gives each test a fresh activity,
 * view and streamer. The test then calls onResume with an Events recorder. ActionCamHost supplies
 * the networks and a loop that polls until a condition holds or a time limit passes. The camera's
 * getPreviewUrl reads the mutable previewUrl field and waits on the answer latch, so a test can
 * change what the camera returns or hold it mid-fetch. Streams are checked in the local ingest
 * directory with ffprobe.
 */
package com.soltania.avlib.actioncam;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.soltania.avlib.ActionCameraStreamer;
import com.soltania.avlib.ActionStreamerState;
import com.soltania.avlib.IActionCamStreamerEvents;
import com.soltania.avlib.IActionCamera;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.view.ActionCamStreamingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;

import static com.soltania.avlib.ActionStreamerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionCameraStreamerTest {
    static final String PREVIEW = "rtsp://10.5.5.9/live";

    /**
     * Records callbacks into one list in arrival order: strings for the init steps, Integer fps
     * values and ActionStreamerState values. The copy-on-write list lets the test thread iterate
     * it while callbacks append to it.
     */
    static class Events implements IActionCamStreamerEvents {
        final List<Object> seen = new CopyOnWriteArrayList<>();
        public void onInitStarted() { seen.add("init"); }
        public void onInitCompleted() { seen.add("inited"); }
        public void onStreamingFpsChanged(int fps) { seen.add(fps); }
        public void onStreamStateChanged(ActionStreamerState state) { seen.add(state); }
        /**
         * True once any positive fps report has arrived, so a report of 0 alone does not satisfy a
         * wait.
         */
        boolean fps() { return seen.stream().anyMatch(o -> o instanceof Integer && (Integer) o > 0); }
        /**
         * The recorded sequence without the fps numbers, so the order can be compared however many
         * fps reports arrived; the init strings stay in.
         */
        List<Object> states() { return Arrays.asList(seen.stream().filter(o -> !(o instanceof Integer)).toArray()); }
    }

    /**
     * Read on every getPreviewUrl call, so a test can change what the camera returns between
     * preview starts.
     */
    String previewUrl = PREVIEW;
    /**
     * A count of zero lets getPreviewUrl return at once; a test swaps in a count of one to hold
     * the fetch until countDown.
     */
    CountDownLatch answer = new CountDownLatch(0); // held while the camera has not answered
    Events events = new Events();
    Activity activity = ActionCamHost.phone(PREVIEW);
    ActionCamStreamingView view = new ActionCamStreamingView(activity);
    ActionCameraStreamer streamer = new ActionCameraStreamer(new IActionCamera() {
        public void onResume() {}
        public void onPause() {}
        public String getPreviewUrl() {
            try {
                // Holds the streamer's preview URL fetch until the latch opens; an interrupt also
                // ends the wait, and the current previewUrl is returned either way.
                answer.await();
            } catch (InterruptedException ignored) {
            }
            return previewUrl;
        }
    });

    {
        // The view is attached to the activity, then the streamer is created on the activity and
        // given the view.
        activity.setContentView(view);
        streamer.onCreate(activity, null);
        streamer.onCreateView(view);
    }

    /**
     * Polls for up to ten seconds until the state appears anywhere in the current recorder,
     * returning runUntil's result so callers wrap it in assertTrue.
     */
    boolean await(ActionStreamerState state) throws InterruptedException {
        return ActionCamHost.runUntil(10000, () -> events.seen.contains(state));
    }

    @Test
    public void restreamsThePreviewToTheIngestAcrossPauseAndResume() throws Exception {
        ActionCamHost.networksUp();
        streamer.onResume(events);
        assertTrue(await(PREVIEW_STARTED));
        // This exact list, with no fps report yet, shows init finishing before the networks are
        // processed and the preview preparing before it starts.
        assertEquals(Arrays.asList("init", "inited", PROCESSING_NETWORKS, PREVIEW_PREPARING, PREVIEW_STARTED), events.seen);
        assertTrue(view.isPlaying());

        // The nanosecond suffix gives each run its own stream name, so the file matched in the
        // ingest directory later belongs to this run.
        String name = "actioncam-" + System.nanoTime();
        streamer.setServerUrl("rtmp://localhost:19350/live2/" + name);
        streamer.startStreaming();
        assertTrue(ActionCamHost.runUntil(10000, events::fps));
        assertTrue(events.seen.contains(STREAM_STARTED) && streamer.isStreamingStarted());

        streamer.onPause(); // the stream goes on; preview, listener and fps reports stop
        // Snapshot of the count: after 1.5 seconds of polling a condition that never holds, an
        // equal count shows the old listener got nothing while paused.
        int seen = events.seen.size();
        ActionCamHost.runUntil(1500, () -> false);
        assertFalse(view.isPlaying());
        assertEquals(seen, events.seen.size());
        assertEquals(3, RtmpWrapper.getStreamerStatus());
        // A new recorder for the resumed session, so the sequence below is compared from its
        // start.
        events = new Events();
        streamer.onResume(events);
        assertTrue(ActionCamHost.runUntil(10000, events::fps));
        // The whole init and preview sequence repeats after resume, and STREAM_STARTED is reported
        // again for the stream that stayed live.
        assertEquals(Arrays.asList("init", "inited", PROCESSING_NETWORKS, PREVIEW_PREPARING, PREVIEW_STARTED, STREAM_STARTED),
                events.states());

        streamer.stopStreaming();
        assertTrue(events.seen.contains(STREAM_STOPPED));
        assertEquals(0, RtmpWrapper.getStreamerStatus());
        // Matches the run's unique name plus a dash, so files from other runs are ignored.
        File[] records = new File("target/ingest").listFiles((dir, file) -> file.startsWith(name + "-"));
        assertEquals(1, records.length); // one publish, kept through pause and resume
        // ffprobe prints only the video stream's codec name as bare CSV; trim removes the trailing
        // newline before the comparison.
        assertEquals("h264", new String(new ProcessBuilder("ffprobe", "-v", "quiet", "-select_streams", "v", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", records[0].getPath()).start().getInputStream().readAllBytes()).trim());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Two network callbacks are registered while the streamer lives, and onDestroy after
        // onPause must remove both.
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
        streamer.onPause();
        streamer.onDestroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void networkSearchTimesOutAtTheSetTimeoutAndNoPreviewMeansNoStream() throws Exception {
        // The main looper is advanced by hand below, so the two-second timeout is checked to the
        // millisecond: after 1999 ms there is no error, and the 2000th ms brings ERROR_NETWORKS.
        streamer.setNetworksDetectionTimeout(2000);
        streamer.onResume(events);
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("init", "inited", PROCESSING_NETWORKS), events.seen);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(ERROR_NETWORKS, events.seen.get(3));

        // The preview never started without networks, so a streaming request is refused with
        // ERROR_CAMERA_PREVIEW as the fifth event.
        streamer.startStreaming();
        assertEquals(ERROR_CAMERA_PREVIEW, events.seen.get(4));
        ActionCamHost.networksUp(); // late networks still bring the preview
        assertTrue(await(PREVIEW_STARTED));
    }

    @Test
    public void previewFailuresAndARefusedServerReachTheListener() throws Exception {
        ActionCamHost.networksUp();
        // A null URL from the camera must surface as ERROR_CAMERA_PREVIEW instead of a player
        // start.
        previewUrl = null; // the camera gives no preview
        streamer.onResume(events);
        assertTrue(await(ERROR_CAMERA_PREVIEW));

        previewUrl = "rtsp://10.5.5.9/gone";
        // Makes the shadow media player throw IOException for this data source, so the player
        // fails to open it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(previewUrl), new IOException("unreachable"));
        // Cleared so that the PREVIEW_STARTED check below sees only this attempt.
        events.seen.clear();
        streamer.startPreview(); // the player cannot open it
        assertTrue(await(ERROR_CAMERA_PREVIEW));
        assertFalse(events.seen.contains(PREVIEW_STARTED));

        previewUrl = PREVIEW;
        streamer.startPreview();
        assertTrue(await(PREVIEW_STARTED));
        // A connection to port 1 on loopback is expected to be refused; that must come back as
        // ERROR_INTERNET_CONNECTION, with streaming not marked as started.
        streamer.setServerUrl("rtmp://127.0.0.1:1/live2/refused");
        streamer.startStreaming();
        assertTrue(await(ERROR_INTERNET_CONNECTION));
        assertFalse(streamer.isStreamingStarted());
    }

    @Test
    public void aPauseWhileThePreviewUrlIsFetchedPreviewsAgainOnResume() throws Exception {
        ActionCamHost.networksUp();
        // A count of one keeps getPreviewUrl waiting, so PREVIEW_PREPARING is reported while the
        // fetch is still pending.
        answer = new CountDownLatch(1);
        streamer.onResume(events);
        assertTrue(await(PREVIEW_PREPARING));
        streamer.onPause();
        answer.countDown(); // answers while paused: dropped
        ActionCamHost.runUntil(500, () -> false);
        events = new Events();
        streamer.onResume(events);
        // PREVIEW_STARTED on the new recorder comes from the resumed session.
        assertTrue(await(PREVIEW_STARTED));
    }
}
