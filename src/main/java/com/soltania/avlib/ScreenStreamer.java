package com.soltania.avlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.utils.Graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the screen capture service for one activity or fragment, passing commands to it by intents
 * and getting state back through a messenger.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenStreamer {

    /**
     * Ui component to communicate with the streamer.
     */
    private Activity activity;


    /**
     * Whether the stream is currently active.
     */
    private boolean streaming;

    /**
     * Server to stream.
     */
    private String serverUrl;

    /**
     * File location to record streaming.
     */
    private String recordFile;

    /**
     * Screen capture service that will stream to the required location.
     */
    private Class<? extends  ScreenCaptureService> serviceClass;

    /**
     * Parent fragment in case it is used in a fragment.
     */
    private Fragment fragment;

    /**
     * Streamer events interface.
     */
    private IScreenStreamerEvents listener;

    /**
     * Service event handler.
     */
    private Handler handler;

    /**
     * Service messenger for communications.
     */
    private Messenger messenger;

    /**
     * Video size.
     */
    private PreviewSize size;

    /**
     * Video bit rate for video stream
     */
    private VideoBitrate videoBitrate;

    /**
     * Audio bit rate for audio
     */
    private AudioBitrate audioBitrate;

    /**
     * Available Preview sizes
     */
    private List<PreviewSize> availablePreviewSizes;

    /**
     * Projection manager.
     */
    private MediaProjectionManager mediaProjectionManager;

    /**
     * Event to deliver once a listener is set.
     */
    private ScreenStreamerEvent pendingEvent;

    /**
     * Public constructor.
     */
    public ScreenStreamer() {
        // Defaults to the base capture service when no subclass is given.
        this(ScreenCaptureService.class);
    }

    /**
     * Public constructor.
     * @param serviceClass Screen capture service that will stream to the required location.
     */
    public ScreenStreamer(Class<? extends  ScreenCaptureService> serviceClass) {
        this.serviceClass = serviceClass;
        // Starts at zero size; onCreate replaces it from the display metrics, so call that before
        // startStream.
        this.size = new PreviewSize(0, 0);
        this.availablePreviewSizes = new ArrayList<>();
    }

    /**
     * Enables the recording of logs.
     */
    public void enableLogs() {
    }

    /**
     * Enables audio streaming.
     * The audio must be enabled before starting the stream.
     * @param value true to enable audio, false to disable audio.
     */
   public void enableAudio(boolean value) {
       RtmpWrapper.enableAudio(value);
   }

    /**
     * Gets audio bitrate
     * @return Audio bitrate
     */
   public AudioBitrate getAudioBitrate() {
       // A bitrate set here wins; otherwise the value comes from the native layer, and unknown
       // values map to a default by fromInt.
       return this.audioBitrate == null ? AudioBitrate.fromInt(RtmpWrapper.getAudioBitrate()) : this.audioBitrate;
   }

    /**
     * Gets preview available sizes.
     * @return Preview available sizes.
     */
    public List<PreviewSize> getAvailablePreviewSizes() {
        return availablePreviewSizes;
    }

    /**
     * Gets current preview size.
     * @return Current preview size.
     */
    public PreviewSize getSize() {
        return size;
    }

    /**
     * Gets video bitrate
     * @return Video bitrate
     */
    public VideoBitrate getVideoBitrate() {
        // A bitrate set here wins over the native value, which fromInt maps to B512K when it
        // matches no constant.
        return this.videoBitrate == null ? VideoBitrate.fromInt(RtmpWrapper.getVideoBitrate()) : this.videoBitrate;
    }

    /**
     * Returns whether the audio is enabled.
     * @return true if the audio is enabled, false otherwise.
     */
    public boolean isAudioEnabled() {
        return RtmpWrapper.isAudioEnabled() == 1;
    }

    /**
     * Returns if the streaming is streaming data and currently active.
     * @return If the streaming is active
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * This method must be called to evaluate the screen capture permission.
     * @param requestCode Activity result request code.
     * @param resultCode Activity result code.
     * @param data Activity result data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 842: screen capture permission request
        if (842 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Log.w("ScreenStreamer", "startRecording");

                // The permission result code and data go to the service, which needs both to
                // create the projection.
                startRecording(resultCode, data);
            } else {
                Log.w("ScreenStreamer", "startRecording no permission");
                if (this.listener != null) {
                    this.listener.onStreamStateChanged(ScreenStreamerEvent.ERROR_PERMISSIONS);
                } else {
                    // With no listener (between onPause and onResume) the error is kept and
                    // delivered on the next onResume.
                    this.pendingEvent = ScreenStreamerEvent.ERROR_PERMISSIONS;
                }
            }
        }
    }

    /**
     * Method to be called from the activity on create.
     * @param activity Activity to which interface to the service.
     */
    public void onCreate(Activity activity) {
        this.activity = activity;

        mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();

        // Default stream size is the display divided by 1.5, e.g. 1080x1920 becomes 720x1280.
        size.setHeight((int)(metrics.heightPixels / 1.5));
        size.setWidth((int)(metrics.widthPixels / 1.5));

        // Offered sizes are full, 1/1.5, 1/2 and 1/3 of the display, each passed through
        // align16Size.
        availablePreviewSizes.add(Graphics.align16Size(new PreviewSize(metrics.widthPixels, metrics.heightPixels)));
        availablePreviewSizes.add(Graphics.align16Size(size));
        availablePreviewSizes.add(Graphics.align16Size(new PreviewSize(
                metrics.widthPixels / 2,
                metrics.heightPixels / 2)));
        availablePreviewSizes.add(Graphics.align16Size(new PreviewSize(
                metrics.widthPixels / 3,
                metrics.heightPixels / 3)));

        // Created on the thread calling onCreate, so service replies are handled there.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == ScreenCaptureService.MSG_STATUS_ID) {
                    // Events that arrive with no listener are dropped, and the streaming flag is
                    // not updated for them.
                    if (msg.obj != null && msg.obj instanceof ScreenStreamerEvent) {
                        if (listener != null) {
                            ScreenStreamerEvent event = (ScreenStreamerEvent)msg.obj;
                            listener.onStreamStateChanged(event);

                            // Any event other than STREAM_STARTED, errors included, marks the
                            // stream as inactive.
                            streaming = event == ScreenStreamerEvent.STREAM_STARTED;

                            if (msg.arg2 == ScreenCaptureService.CMD_STATUS) {
                                // Only the reply to the resume sync request reports the initial
                                // state through onInited.
                                listener.onInited(streaming);
                            }
                        }
                    }
                }
            }
        };

        this.messenger = new Messenger(handler);
    }

    public void onCreate(Fragment fragment) {
        this.fragment = fragment;
        // Runs the activity setup; startStream will then request permission through this fragment,
        // so the result reaches the fragment.
        onCreate(fragment.getActivity());
    }

    /**
     * Finalization of the service to be called from the UI element.
     */
    public void onDestroy() {
        // releases the pointer to the activity.
        this.activity = null;
        // Drops queued service messages so none reach a listener after destroy.
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Method to be called from the activity on pause.
     */
    public void onPause() {
        // Clearing the listener makes later service events be ignored until the next onResume.
        this.listener = null;
    }

    /**
     * Method to be called from the activity on resume.
     * @param listener Screen recording status event listener.
     */
    public void onResume(IScreenStreamerEvents listener) {

        this.listener = listener;

        final Intent intent = new Intent(this.activity, serviceClass);
        // Asks the service to report its current state, so the UI can resync after it was paused.
        intent.putExtra(ScreenCaptureService.CMD, ScreenCaptureService.CMD_STATUS);
        intent.putExtra(ScreenCaptureService.ARG_MESSENGER, this.messenger);
        this.activity.startService(intent);

        // Delivers a permission error that arrived while no listener was set.
        if (this.pendingEvent != null && this.listener != null) {
            this.listener.onStreamStateChanged(this.pendingEvent);
            this.pendingEvent = null;
        }
    }

    /**
     * Sets audio bit rate
     * @param audioBitrate audio bitrate
     */
    public void setAudioBitrate(AudioBitrate audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    /**
     * Sets the notification shown by the capture service.
     * @param notification Notification to show.
     */
    public void setNotification(final Notification notification) {
        final Intent intent = new Intent(this.activity, serviceClass);
        // Starting before binding keeps the service alive after the unbind below.
        this.activity.startService(intent);
        this.activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ScreenCaptureService.ServiceBinder serviceBinder = (ScreenCaptureService.ServiceBinder)service;
                if (serviceBinder != null) {
                    serviceBinder.getService().setNotification(notification);
                }
                // Unbinds as soon as the notification is handed over; skipped if onDestroy already
                // ran.
                if (ScreenStreamer.this.activity != null)
                    ScreenStreamer.this.activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * This method changes the status of the preparing mode.
     * @param value true to enable preparing mode, false otherwise.
     * @param reason Text passed to the service for the preparing mode.
     */
    public void setPreparing(boolean value, String reason) {
        final Intent intent = new Intent(this.activity, serviceClass);
        intent.putExtra(ScreenCaptureService.CMD, ScreenCaptureService.CMD_PREPARING_MODE);
        intent.putExtra(ScreenCaptureService.ARG_PREPARING_MODE, value);
        intent.putExtra(ScreenCaptureService.ARG_PREPARING_TEXT, reason);
        this.activity.startService(intent);
    }

    /**
     * Configures the file where the video output is stored.
     * @param recordFile File of the mp4 video.
     */
    public void setRecordFile(String recordFile) { this.recordFile = recordFile; }

    /**
     * Configures the server to stream to.
     * @param serverUrl Server url.
     */
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }


    /**
     * Sets the stream size
     * @param size Stream sizes.
     */
    public void setSize(PreviewSize size) {
        this.size = size;
    }

    /**
     * Sets video bitrate
     * @param videoBitrate Video bitrate
     */
    public void setVideoBitrate(VideoBitrate videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /**
     * Starts the screen streaming.
     */
    public void startStream() {
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();

        if (this.fragment != null) {
            // Request code 842 must match the check in onActivityResult.
            this.fragment.startActivityForResult(captureIntent, 842);
        } else {
            this.activity.startActivityForResult(captureIntent, 842);
        }
    }

    /*
     * Stops the screen stream from the service.
     */
    public void stopStream() {
        final Intent intent = new Intent(this.activity, serviceClass);
        intent.putExtra(ScreenCaptureService.CMD, ScreenCaptureService.CMD_STOP_STREAM);
        intent.putExtra(ScreenCaptureService.ARG_MESSENGER, this.messenger);
        this.activity.startService(intent);
    }

    /***
     * Starts the screen record service passing the server.
     * @param resultCode Screen capture permission result code.
     * @param data Screen capture permission result data.
     */
    private void startRecording(int resultCode, Intent data) {

        // Bitrates are pushed to the native layer before the service starts, so the encoder reads
        // them.
        if (this.videoBitrate != null) RtmpWrapper.setCodecVideoBitrate(this.videoBitrate.get());
        if (this.audioBitrate != null) RtmpWrapper.setCodecAudioBitrate(this.audioBitrate.get());

        final Intent intent = new Intent(this.activity, serviceClass);
        intent.putExtra(ScreenCaptureService.CMD, ScreenCaptureService.CMD_START_STREAM);
        intent.putExtra(ScreenCaptureService.ARG_PROJECTION_CODE, resultCode);
        intent.putExtra(ScreenCaptureService.ARG_PROJECTION_INTENT, data);
        intent.putExtra(ScreenCaptureService.ARG_SERVER_URL, this.serverUrl);
        intent.putExtra(ScreenCaptureService.ARG_RECORD_FILE, this.recordFile);
        intent.putExtra(ScreenCaptureService.ARG_RECORD_HEIGHT, this.size.getHeight());
        intent.putExtra(ScreenCaptureService.ARG_RECORD_WIDTH, this.size.getWidth());
        // The parent activity intent goes to the service along with the capture settings.
        intent.putExtra(ScreenCaptureService.ARG_PARENT_ACTIVITY_INTENT, activity.getIntent());
        intent.putExtra(ScreenCaptureService.ARG_MESSENGER, this.messenger);
        this.activity.startService(intent);
    }
}
