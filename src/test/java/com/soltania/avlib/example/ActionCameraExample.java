/*
 * Example: restreams an action camera's live preview to an RTMP server with avlib's ActionCameraStreamer.
 * Here the phone is Robolectric (ActionCamHost sets up its networks and the camera's preview stream) and
 * the server is the local ingest:  mvn -o -q test -Dtest=ActionCameraExample
 */
package com.soltania.avlib.example;

import android.app.Activity;

import com.soltania.avlib.ActionCameraStreamer;
import com.soltania.avlib.ActionStreamerState;
import com.soltania.avlib.IActionCamStreamerEvents;
import com.soltania.avlib.IActionCamera;
import com.soltania.avlib.actioncam.ActionCamHost;
import com.soltania.avlib.view.ActionCamStreamingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionCameraExample {
    static final String PREVIEW_URL = "rtsp://10.5.5.9/live";

    /** The camera only tells where its live preview is; onResume/onPause could wake or sleep it. */
    static class MyActionCamera implements IActionCamera {
        public void onResume() {}
        public void onPause() {}
        public String getPreviewUrl() { return PREVIEW_URL; }
    }

    @Test
    public void restream() throws Exception {
        // Networks are up before onResume, so the streamer finds them when it starts looking.
        Activity activity = ActionCamHost.phone(PREVIEW_URL);
        ActionCamHost.networksUp();
        ActionCamStreamingView preview = new ActionCamStreamingView(activity);
        activity.setContentView(preview);

        ActionCameraStreamer streamer = new ActionCameraStreamer(new MyActionCamera());
        streamer.onCreate(activity, null);
        streamer.onCreateView(preview);
        // Set before resuming, because startStreaming is called from the listener and uses this
        // URL.
        streamer.setServerUrl("rtmp://localhost:19350/live2/action-example");
        streamer.onResume(new IActionCamStreamerEvents() {
            public void onInitStarted() {}
            public void onInitCompleted() {}
            public void onStreamingFpsChanged(int fps) { System.out.println("fps " + fps); }
            public void onStreamStateChanged(ActionStreamerState state) {
                System.out.println(state);
                // The guard keeps a repeated PREVIEW_STARTED from starting a second stream.
                if (state == ActionStreamerState.PREVIEW_STARTED && !streamer.isStreamingStarted()) {
                    streamer.startStreaming(); // the preview plays: go live
                }
            }
        });
        // The condition never holds, so the host runs for the full five seconds.
        ActionCamHost.runUntil(5000, () -> false); // live for five seconds
        assertTrue(streamer.isStreamingStarted());
        // Stop comes before the pause, because a pause alone keeps the stream going.
        streamer.stopStreaming();
        streamer.onPause();
        streamer.onDestroy();
    }
}
