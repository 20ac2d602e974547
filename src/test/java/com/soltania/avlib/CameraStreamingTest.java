/*
 * Drives a CameraStreamer end to end under Robolectric. Setup builds an activity with a
 * CameraStreamView and walks the streamer through onCreate, onCreateView and onResume, with a
 * listener that logs every event into the shared events list; it then waits for init completed.
 * run plays the phone's part, each pass showing the surfaces, delivering a numbered camera frame
 * and idling the main looper about every 33 ms, and runUntil repeats that until an event appears.
 * The tests read the stream back from the ingest's FLV recording with ffprobe, check the local
 * record file, and check error events for bad and cut connections.
 */
package com.soltania.avlib;

import android.app.Activity;

import com.soltania.avlib.core.NativeCalls;
import com.soltania.avlib.view.CameraStreamView;
import com.soltania.live.host.HostCamera;
import com.soltania.live.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Camera streaming as CamStreamFragment drives it: CameraStreamer -> ... -> RtmpWrapper -> NativeCalls -> the ingest. */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamingTest {
    /**
     * Tests append a unique stream name to this local ingest URL, so that each recording under
     * target/ingest can be found by its prefix.
     */
    static final String INGEST = "rtmp://127.0.0.1:19350/live2/";
    /**
     * The listener appends to this list and the test thread reads it; a copy-on-write list allows
     * that without locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    CameraStreamView view;
    CameraStreamer streamer;
    /**
     * The counter only grows, so each delivered frame gets a new number.
     */
    int frame;

    @Before
    public void startPreview() throws Exception {
        Phone.setUp(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CameraStreamView(activity);
        activity.setContentView(view);
        streamer = new CameraStreamer(CamType.MAIN);
        streamer.onCreate(activity, null);
        streamer.onCreateView(view, PreviewScaleType.CENTER_CROP);
        streamer.onResume(new IStreamerEvents() {
            public void onInitStarted() { events.add("init started"); }
            public void onInitCompleted() { events.add("init completed"); }
            public void onStreamingFpsChanged(int fps) { events.add("fps " + fps); }
            public void onPreviewSizesAvailable(List<PreviewSize> sizes) { events.add("sizes " + sizes); }
            public void onPreviewSizeSelected(PreviewSize size) { events.add("size " + size); }
            public void onStreamStateChanged(StreamerState state) { events.add(state.name()); }
        });
        runUntil("init completed", 5000);
    }

    /** The phone runs: the camera delivers ~30 frames a second, the main looper idles. */
    void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Phone.showSurfaces(view);
            HostCamera.deliverFrame(frame++);
            ShadowLooper.idleMainLooper();
            Thread.sleep(33);
        }
    }

    void runUntil(String event, long ms) throws InterruptedException {
        // Polls in 100 ms runs; if the event never comes, the assertion fails after about ms and
        // lists the events seen.
        for (long end = System.currentTimeMillis() + ms; !events.contains(event) && System.currentTimeMillis() < end; ) {
            run(100);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    static String ffprobe(File f, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "quiet", "-of", "csv=p=0", f.getPath()));
        cmd.addAll(Arrays.asList(args));
        return new String(new ProcessBuilder(cmd).start().getInputStream().readAllBytes()).trim();
    }

    static File recording(String name) throws InterruptedException {
        // Waits up to about 5 seconds (50 tries, 100 ms apart) for exactly one matching file; zero
        // or several matches keep it waiting and end in an AssertionError.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            File[] f = new File("target/ingest").listFiles((d, n) -> n.startsWith(name + "-") && n.endsWith(".flv"));
            if (f != null && f.length == 1) {
                return f[0];
            }
        }
        throw new AssertionError("no recording of " + name);
    }

    @Test
    public void streamsCameraAndMicrophoneToTheIngest() throws Exception {
        assertTrue(events.toString(), events.containsAll(Arrays.asList("size 640x480", "sizes [320x240, 640x480]")));
        assertEquals(new PreviewSize(640, 480), streamer.getCurrentPreviewSize());
        // switching camera while previewing: the other camera previews
        assertFalse(streamer.isFrontCamera());
        streamer.switchCamera();
        run(500);
        assertTrue(streamer.isFrontCamera());
        assertTrue(HostCamera.deliverFrame(frame++));

        String name = "cam" + System.nanoTime();
        File record = File.createTempFile("record", ".mp4");
        streamer.setServerUrl(INGEST + name);
        streamer.setRecordFile(record.getPath());
        streamer.startStreaming();
        run(3500);
        assertTrue(streamer.isStarted());
        // The pattern needs a positive rate: "fps 0" does not match, and "fps 30" does.
        assertTrue(events.toString(), events.contains("STREAM_STARTED") && events.stream().anyMatch(e -> e.matches("fps [1-9]\\d*")));
        streamer.stopStreaming();
        run(300);
        assertEquals("STREAM_STOPPED", events.get(events.size() - 1));
        assertFalse(streamer.isStarted());
        // 0 is the status NativeCalls reports when no stream is running, as EngineRulesTest also
        // checks.
        assertEquals(0, NativeCalls.getStreamerStatus());

        File flv = recording(name);
        String[] streams = ffprobe(flv, "-show_entries", "stream=codec_name,sample_rate,channels").split("\n");
        // Sorting makes the comparison independent of the order of the streams in the file.
        Arrays.sort(streams);
        assertEquals("[h264, pcm_s16le,44100,1]", Arrays.toString(streams));
        // the encoder's frames in order: from a key frame (the ingest records from one), a key frame every 30th
        String[] flags = ffprobe(flv, "-select_streams", "v", "-show_entries", "packet=flags").split("\n");
        assertTrue(flags.length + " video packets", flags.length > 30);
        for (int i = 0; i < flags.length; i++) {
            // Packets 0, 30, 60 and so on must be flagged K and no other packet may be; packet 31
            // starting with K would fail here.
            assertEquals("packet " + i, i % 30 == 0, flags[i].startsWith("K"));
        }
        // the record file holds the samples from the first key frame on (the host's MediaMuxer writes bytes only)
        byte[] mp4 = Files.readAllBytes(record.toPath());
        assertTrue(mp4.length > 100000);
        assertEquals(Arrays.toString(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88}), Arrays.toString(Arrays.copyOf(mp4, 6)));
    }

    @Test
    public void connectionErrors() throws Exception {
        streamer.setServerUrl("http://127.0.0.1:19350/live2/x");
        streamer.startStreaming();
        // The http URL fails at once, without running the phone: the only event after init
        // completed must be ERROR_SERVER.
        assertEquals(Arrays.asList("ERROR_SERVER"), events.subList(events.indexOf("init completed") + 1, events.size()));
        assertFalse(streamer.isStarted());

        // refused
        streamer.setServerUrl("rtmp://127.0.0.1:19399/live2/refused");
        streamer.startStreaming();
        runUntil("ERROR_CONNECTION", 5000);
        assertFalse(streamer.isStarted());

        // dropped: the connection goes through a relay that is cut while streaming
        events.clear();
        // Port 0 takes a free port; the relay thread joins the one client it accepts to the ingest
        // and pipes bytes both ways.
        try (ServerSocket relay = new ServerSocket(0)) {
            List<Socket> sockets = new CopyOnWriteArrayList<>();
            new Thread(() -> {
                try {
                    Socket in = relay.accept(), out = new Socket("127.0.0.1", 19350);
                    sockets.addAll(Arrays.asList(in, out));
                    pipe(in, out);
                    pipe(out, in);
                } catch (Exception ignored) {
                }
            }).start();
            streamer.setServerUrl("rtmp://127.0.0.1:" + relay.getLocalPort() + "/live2/dropped" + System.nanoTime());
            streamer.startStreaming();
            run(1500);
            assertTrue(streamer.isStarted());
            assertFalse(events.contains("ERROR_CONNECTION"));
            for (Socket s : sockets) {
                // A linger of 0 makes close send a reset instead of a normal shutdown, so the
                // streamer sees the connection fail rather than end.
                s.setSoLinger(true, 0);
            }
            // Closing the accepted socket cuts the streamer's side of the relay, and
            // ERROR_CONNECTION must follow within 5 seconds.
            sockets.get(0).close();
            runUntil("ERROR_CONNECTION", 5000);
            assertFalse(streamer.isStarted());
        }
    }

    static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                // transferTo copies until end of stream or an error; closing both streams on exit
                // also closes the sockets, which ends the opposite pipe.
                in.transferTo(out);
            } catch (Exception ignored) {
            }
        }).start();
    }
}
