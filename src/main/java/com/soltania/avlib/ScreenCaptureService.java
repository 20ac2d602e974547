/*
 * Runs an Android service that mirrors the default display into a surface-input H.264 encoder and
 * hands each encoded frame to the native streaming layer, while a background thread reads
 * microphone PCM and posts it to RtmpWrapper. Commands arrive as intent extras in onStartCommand,
 * and results go back as MSG_STATUS_ID messages to the Messenger from the latest command that
 * carried one. startRecording builds the chain in order: stream, encoder, recorder info, audio
 * thread, foreground notification, projection, virtual display. stopRecording, reached from
 * commands, connection failures and lifecycle callbacks, tears the chain down. Encoded frames also
 * go to an MP4 recorder, and a handler posts filler frames when the encoder goes quiet.
 */
package com.soltania.avlib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.soltania.avlib.core.MediaCodecAacEncoder;
import com.soltania.avlib.core.Mp4FileRecorder;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.core.ScreenPreparingProvider;
import com.soltania.avlib.utils.Permissions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * State lives in fields so that a later CMD_STOP_STREAM or lifecycle callback can release what a
 * CMD_START_STREAM created.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureService extends Service {

    /**
     * "pro_code"                   - <int>  (Activity.RESULT_OK)
     * "pro_width"                  - <int>
     * "pro_height"                 - <int>
     * "pro_intent"                 - <Parcelable>
     * "pro_server"                 - <String> (Server URL)
     * "pro_record_file"            - <String> (File to record as MP4 file)
     * "pro_messenger"              - <Messenger>
     * "pro_notification"           - <Notification>
     * "pro_parent_act_intent"      - <Intent>
     * "pro_preparing_mode"         - <boolean>
     * "pro_preparing_text"         - <String>
     */
    public static final String CMD = "service_cmd";
    /**
     * Keys for the extras read from the command intent; the CMD extra selects which of the CMD_
     * codes below runs.
     */
    public static final String ARG_PROJECTION_CODE = "pro_code";
    public static final String ARG_RECORD_WIDTH = "pro_width";
    public static final String ARG_RECORD_HEIGHT = "pro_height";
    public static final String ARG_PROJECTION_INTENT = "pro_intent";
    public static final String ARG_SERVER_URL = "pro_server";
    public static final String ARG_RECORD_FILE = "pro_record_file";
    public static final String ARG_MESSENGER = "pro_messenger";
    public static final String ARG_NOTIFICATION = "pro_notification";
    public static final String ARG_PARENT_ACTIVITY_INTENT = "pro_parent_act_intent";
    public static final String ARG_PREPARING_MODE = "pro_preparing_mode";
    public static final String ARG_PREPARING_TEXT = "pro_preparing_text";

    /**
     * Start screen capture and stream to server. Required params
     * CMD
     * ARG_PROJECTION_CODE
     * ARG_PROJECTION_INTENT
     * ARG_SERVER_URL         - String. Server URL
     * ARG_RECORD_FILE        - String (optional). File to record as MP4
     * ARG_MESSENGER          - <Messenger>
     * ARG_PARENT_ACTIVITY_INTENT
     * ARG_RECORD_WIDTH
     * ARG_RECORD_HEIGHT
     */
    public static final int CMD_START_STREAM = 0x99;

    /**
     * Stop streaming and recording if present
     */
    public static final int CMD_STOP_STREAM = 0x97;

    /**
     * Get current status. ARG_MESSENGER is required
     */
    public static final int CMD_STATUS = 0xB7;

    /**
     * Turns preparing mode on or off from ARG_PREPARING_MODE, which reads as false when absent,
     * together with ARG_PREPARING_TEXT; no status reply is sent.
     */
    public static final int CMD_PREPARING_MODE = 0x85;

    /**
     * Message ID used for send status
     */
    public static final int MSG_STATUS_ID = 0x9B;

    /**
     * Null whenever no encoder is running; startRecording checks it after prepareVideoEncoder to
     * detect a failed setup.
     */
    private MediaCodec videoEncoder;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    /**
     * Created by the encoder; the virtual display draws into it, so it must exist before
     * createVirtualDisplay is called.
     */
    private Surface inputSurface;

    private MediaCodec.Callback encoderCallback;
    /**
     * True from late in startRecording until releaseEncoders; showNotification depends on it, and
     * it is what CMD_STATUS reports.
     */
    private boolean streaming;
    /**
     * Milliseconds since startTimeNanos of the last encoded output; the encoder callback writes it
     * and dupFrameRunnable reads it.
     */
    private int lastFrameTimeMs;
    /**
     * Reset by each startRecording, so pts values count from the start of the current stream.
     */
    private long startTimeNanos;

    public static final int ASAMPLERATE = 44100;
    /**
     * Loop flag for the audio thread; it is set before the thread starts and cleared by stopAudio.
     */
    private boolean audioRunning = false;
    private Thread audioThread;
    private AudioRecord audioRecord;
    /**
     * Static, so every instance shares these effects until stopAudio releases them.
     */
    private static AcousticEchoCanceler acousticEchoCanceler;
    private static AutomaticGainControl automaticGainControl;

    /**
     * Replaced by each command that carries ARG_MESSENGER; when it is null, every send throws and
     * the exception is only logged.
     */
    private Messenger statusMessenger;
    /**
     * Null until setNotification is called or the first showNotification builds the default one.
     */
    private Notification notification;
    private Mp4FileRecorder mp4Recorder;
    /**
     * Read from ARG_RECORD_FILE at start; it may be null and is passed to the MP4 recorder as is.
     */
    private String recordFilePath;

    /**
     * Parent activity intent. Must be set
     */
    private Intent parentActivityIntent;

    /**
     * While true, the encoder callback filters which frames are streamed, and prepareVideoEncoder
     * starts a ScreenPreparingProvider.
     */
    private boolean preparingMode;
    private String preparingText;
    private ScreenPreparingProvider preparingProvider;

    /**
     * Used to duplicate video frames when no new frames
     */
    private Handler handler;

    private static int videoFps = 30;

    // Binder given to clients
    private ServiceBinder binder = new ServiceBinder();

    /**
     * Every bind returns the same binder, through which same-package code reaches this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per instance before any onStartCommand, so the handler, recorder and encoder
        // callback exist before a command arrives.
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service in the default sticky mode
        // returned below; no command runs then.
        if (intent != null) {
            try {
                // A missing CMD gives -1, which matches no case; any exception thrown while a
                // command runs is caught below and only logged.
                switch (intent.getIntExtra(CMD, -1)) {
                    case CMD_START_STREAM:
                        // The messenger is taken before the permission check so that the
                        // permission error can still be reported.
                        statusMessenger = intent.getParcelableExtra(ARG_MESSENGER);

                        // Only microphone access is checked here; screen capture consent arrives
                        // as ARG_PROJECTION_CODE and ARG_PROJECTION_INTENT.
                        if (isPermissionsGranted()) {
                            int resultCode = intent.getIntExtra(ARG_PROJECTION_CODE, -1);
                            Intent data = intent.getParcelableExtra(ARG_PROJECTION_INTENT);
                            parentActivityIntent = intent.getParcelableExtra(ARG_PARENT_ACTIVITY_INTENT);
                            String serverUrl = intent.getStringExtra(ARG_SERVER_URL);
                            recordFilePath = intent.getStringExtra(ARG_RECORD_FILE);
                            // Missing width or height extras read as -1, which startRecording
                            // replaces with the display size.
                            startRecording(serverUrl,
                                    intent.getIntExtra(ARG_RECORD_WIDTH, -1), intent.getIntExtra(ARG_RECORD_HEIGHT, -1), resultCode, data);

                        } else {
                            try {
                                // arg2 names the command the reply belongs to, and obj carries the
                                // event.
                                statusMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_START_STREAM, ScreenStreamerEvent.ERROR_PERMISSIONS));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case CMD_STOP_STREAM:
                        statusMessenger = intent.getParcelableExtra(ARG_MESSENGER);
                        stopRecording();
                        break;
                    case CMD_STATUS:
                        statusMessenger = intent.getParcelableExtra(ARG_MESSENGER);

                        try {
                            // Reports only the streaming flag, not the state of the MP4 recorder.
                            statusMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0, CMD_STATUS,
                                    streaming ? ScreenStreamerEvent.STREAM_STARTED : ScreenStreamerEvent.STREAM_STOPPED));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case CMD_PREPARING_MODE:
                        // This command leaves statusMessenger unchanged, so later replies still go
                        // to the previous messenger.
                        setPreparingMode(intent.getBooleanExtra(ARG_PREPARING_MODE, false),
                                intent.getStringExtra(ARG_PREPARING_TEXT));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("ScreenRecordService", "onTaskRemoved");

        // All three lifecycle exits call stopRecording; releaseEncoders and stopAudio skip fields
        // that are already null, so a repeated call finds nothing left to release.
        stopRecording();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("ScreenRecordService", "onLowMemory");
        stopRecording();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ScreenRecordService", "onDestroy");
        stopRecording();
    }

    /**
     * The AAC encoder's listener target; its frames go only to the MP4 recorder, not to the
     * stream.
     */
    private void addAudioFrame(ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
        mp4Recorder.addAacFrame(buf, bufferInfo);
    }

    /**
     * Walks the platform codec list in order and keeps only encoders that support AVC, comparing
     * the type case-insensitively.
     */
    private MediaCodecInfo chooseVideoEncoder(String name) {
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);

            if (!mci.isEncoder())
                continue;

            // Skips one named encoder on one device model on Android 10+, so the search moves on
            // to the next AVC encoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && mci.getCanonicalName().equals("c2.qti.avc.encoder")
                    && android.os.Build.MODEL.equals("Pixel 3a"))
                continue;

            String[] types = mci.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    // With a null name the first AVC encoder in list order wins; otherwise the
                    // first whose name contains the given text wins.
                    if (name == null)
                        return mci;

                    if (mci.getName().contains(name))
                        return mci;
                }
            }
        }
        // Null when nothing matches; prepareVideoEncoder's call to getName then throws, and it
        // ends up without an encoder.
        return null;
    }

    /**
     * Cancels any pending filler-frame run; called on every encoder output and on release.
     */
    private void clearDupPrevFrame() {
        handler.removeCallbacks(dupFrameRunnable);
    }

    /**
     * Builds a notification with the app's icon and label that reopens the parent activity when
     * tapped.
     */
    private Notification createDefaultNotification() {
        // Android 8+ needs a channel id (showNotification creates the channel): with none the start fails there.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "screen_recording") : new Notification.Builder(this))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Screen recording...");

        // Masking keeps the low 28 bits, so the request code is always a non-negative int, e.g.
        // 0x1ABCDEF01 becomes 0xBCDEF01.
        int requestID = (int) (System.currentTimeMillis() & 0xfffffff);
        // Tapping the notification starts the parent activity in a new task and clears any
        // existing one.
        parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), requestID, parentActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * stopForeground(true) removes the foreground notification; on Android 8+ the copy posted with
     * notify under the same id 9876 is cancelled as well.
     */
    private void hideNotification() {
        stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(9876);
        }
    }

    private void init() {
        mp4Recorder = new Mp4FileRecorder();
        handler = new Handler();

        RtmpWrapper.init(false);
        RtmpWrapper.setVideoEncoderFPS(videoFps);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Built once; prepareVideoEncoder attaches it to each new encoder, and all encoded output
        // passes through onOutputBufferAvailable.
        encoderCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // Input comes from the surface, so no input buffers are queued here.
                Log.d("ScreenRecordService", "Input Buffer Avail");
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                // New output cancels the pending filler, so filler frames appear only after 150 ms
                // with no output.
                clearDupPrevFrame();

                if (index >= 0) {
                    ByteBuffer encodedData = videoEncoder.getOutputBuffer(index);

                    // The recorder gets a duplicate that shares the bytes but has its own position
                    // and limit, so setting them below does not disturb it.
                    mp4Recorder.add264Frame(encodedData.duplicate(), info);
                    // Buffers shorter than 4 bytes still reach the recorder but are not streamed.
                    if (info.size >= 4) {
                        ((Buffer) encodedData).position(info.offset);
                        ((Buffer) encodedData).limit(info.offset + info.size);

                        // Copies exactly info.size bytes starting at info.offset, because the
                        // codec buffer is handed back below.
                        byte[] data = new byte[encodedData.remaining()];
                        encodedData.get(data, 0, data.length);

                        // Milliseconds since stream start, e.g. 2.5 s after startTimeNanos gives
                        // 2500; an int holds about 24 days of milliseconds.
                        int pts = (int) ((System.nanoTime() - startTimeNanos) / 1000000);

                        // In preparing mode only frames whose NAL header byte is 0x67 are streamed
                        if (!preparingMode || (data[4] == 0x67)) {
                            NativeCalls.postVideoEncodedFrame(data, pts);
                            // Each streamed frame re-arms the 150 ms filler timer.
                            startDupPrevFrame();
                        }

                        // Updated even for frames that preparing mode holds back.
                        lastFrameTimeMs = pts;
                    }
                    // Returns the buffer to the codec; without this the encoder runs out of output
                    // buffers and stalls.
                    videoEncoder.releaseOutputBuffer(index, false);
                }
            }

            // Codec errors and format changes are ignored; the recorder gets the format requested
            // in prepareVideoEncoder instead of the codec's reported one.
            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            }
        };
    }

    private boolean isPermissionsGranted() {
        return Permissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Sent as a reply to CMD_START_STREAM.
     */
    private void postDisplayError() {
        try {
            statusMessenger.send(Message.obtain(null, MSG_STATUS_ID, 0,
                    CMD_START_STREAM, ScreenStreamerEvent.ERROR_DISPLAY_NOT_FOUND));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the H.264 surface-input format, creates and starts the encoder and its input surface,
     * and starts the preparing provider when preparing mode is on; the format is returned even
     * when setup fails.
     */
    private MediaFormat prepareVideoEncoder(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        int frameRate = videoFps; // 30 fps

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bitrate comes from RtmpWrapper, so the encoder matches the stream settings.
        format.setInteger(MediaFormat.KEY_BIT_RATE, RtmpWrapper.getVideoBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        // With a surface input the encoder repeats the last frame after this many microseconds of
        // no new input; 1000000 / 30 gives 33333, one frame's time.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / frameRate);
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            // Takes the first AVC encoder found; if none exists getName throws, the catch releases
            // everything, and the method still returns the format with videoEncoder left null, on
            // which startRecording stops.
            videoEncoder = MediaCodec.createByCodecName(chooseVideoEncoder(null).getName());
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            inputSurface = videoEncoder.createInputSurface();

            videoEncoder.setCallback(encoderCallback);
            videoEncoder.start();
            // Any earlier provider is stopped before a new one starts with the same size and frame
            // rate as the encoder.
            if (preparingMode) {
                if (preparingProvider != null)
                    preparingProvider.stop();

                preparingProvider = new ScreenPreparingProvider();
                preparingProvider.start(preparingText, width, height, videoFps);
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseEncoders();
        }
        return format;
    }

    /**
     * Stops filler frames first, then the codec, surface and projection, then the stream, audio
     * and preparing provider.
     */
    private void releaseEncoders() {
        clearDupPrevFrame();

        if (videoEncoder != null) {
            try {
                // An IllegalStateException from stop or release is only logged; the field is
                // cleared either way.
                videoEncoder.stop();
                videoEncoder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        // Cleared before the stream and audio stop, so status queries report stopped from this
        // point on.
        streaming = false;
        RtmpWrapper.stopStream();
        stopAudio();

        Log.d("ScreenRecordService", "releaseEncoders");

        if (preparingProvider != null)
            preparingProvider.stop();
    }

    /**
     * Does nothing while not streaming, apart from building the default notification the first
     * time.
     */
    private void showNotification() {
        if (notification == null) {
            notification = createDefaultNotification();
        }
        if (streaming) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // On Android 8+ the old notification and channel are removed, and the channel is
                // recreated silent and without a badge under the notification's own channel id
                // before posting.
                manager.cancel(9876);

                if (manager.getNotificationChannel(notification.getChannelId()) != null) {
                    manager.deleteNotificationChannel(notification.getChannelId());
                }

                NotificationChannel notificationChannel =
                        new NotificationChannel(notification.getChannelId(),
                                "screen_recording", NotificationManager.IMPORTANCE_DEFAULT);

                // Configure the notification channel.
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);

                manager.createNotificationChannel(notificationChannel);

                manager.notify(9876, notification);
            }
            // Uses the same id 9876 as notify and cancel, so both refer to one notification entry.
            startForeground(9876, notification);
        }
    }

    /**
     * Runs on audioThread and blocks in its read loop until stopped; it returns at once if a
     * recorder already exists.
     */
    private void startAudio() {
        if (audioRecord != null)
            return;

        // 2048 bytes of 16-bit mono audio are 1024 samples, about 23 ms at 44100 Hz (1024 / 44100
        // ≈ 0.023 s).
        final int AudioBuffSize = 2048;
        int minBufferSize = AudioRecord.getMinBufferSize(ASAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, ASAMPLERATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        // Echo cancellation and gain control are attached to the recorder's session when the
        // device offers them; either may stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AcousticEchoCanceler.isAvailable()) {
                acousticEchoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (acousticEchoCanceler != null)
                    acousticEchoCanceler.setEnabled(true);
            }
            if (AutomaticGainControl.isAvailable()) {
                automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                if (automaticGainControl != null)
                    automaticGainControl.setEnabled(true);
            }
        }

        audioRecord.startRecording();

        byte[] audioEncBuf = new byte[AudioBuffSize];

        while (audioRunning) {
            if (Thread.interrupted()) {
                break;
            }

            int readBytes = audioRecord.read(audioEncBuf, 0, audioEncBuf.length);

            // A read of zero or less ends the loop; AudioRecord returns its error codes as
            // negative values.
            if (readBytes <= 0)
                break;

            // Only the bytes read are posted.
            RtmpWrapper.postAudioFrame(readBytes == audioEncBuf.length ? audioEncBuf : Arrays.copyOf(audioEncBuf, readBytes));
        }
    }

    /**
     * Schedules the filler run 150 ms from now on the handler.
     */
    private void startDupPrevFrame() {
        handler.postDelayed(dupFrameRunnable, 150);
    }

    /**
     * Sets audio priority on the audio thread itself before its blocking loop starts.
     */
    private void runAudioLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        startAudio();
    }

    /**
     * Builds and starts the whole capture chain; each failure path either posts a display error or
     * calls stopRecording, which reports STREAM_STOPPED.
     */
    private void startRecording(final String serverUrl, int widthRecord, int heightRecord, int resultCode, Intent data) {
        // Resetting the clock makes pts start near 0 for each new stream.
        startTimeNanos = System.nanoTime();
        int width;
        int height;
        DisplayManager manager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        if (manager != null) {
            Display defaultDisplay = manager.getDisplay(Display.DEFAULT_DISPLAY);

            if (defaultDisplay == null) {
                postDisplayError();
                return;
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // A size of 0 or less from the extras falls back to the device's display metrics.
            width = widthRecord > 0 ? widthRecord : metrics.widthPixels;
            height = heightRecord > 0 ? heightRecord : metrics.heightPixels;

            // The larger side always becomes the width, e.g. 1080 x 2340 becomes 2340 x 1080.
            if (height > width) {
                int tmp = height;
                height = width;
                width = tmp;
            }

            int displayDensity = metrics.densityDpi;

            // Both connection callbacks stop everything and report ERROR_CONNECTION as a reply to
            // CMD_STOP_STREAM.
            RtmpWrapper.setStatusListener(new RtmpWrapper.StreamStatusListener() {
                @Override
                public void onConnectionFail() {
                    ScreenCaptureService.this.stopRecording();
                    try {
                        statusMessenger.send(Message.obtain(null, MSG_STATUS_ID,
                                0, CMD_STOP_STREAM, ScreenStreamerEvent.ERROR_CONNECTION));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectionLost() {
                    ScreenCaptureService.this.stopRecording();
                    try {
                        statusMessenger.send(Message.obtain(null, MSG_STATUS_ID,
                                0, CMD_STOP_STREAM, ScreenStreamerEvent.ERROR_CONNECTION));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            MediaCodecAacEncoder.getInstance().init(RtmpWrapper.getAudioBitrate());

            RtmpWrapper.startScreenStream(serverUrl, this);
            MediaFormat vformat = prepareVideoEncoder(width, height);
            // Null when prepareVideoEncoder failed; stopRecording then releases what was started
            // so far.
            if (videoEncoder == null) {
                stopRecording();
                return;
            }
            MediaFormat aformat = MediaCodecAacEncoder.getInstance().init(RtmpWrapper.getAudioBitrate());
            MediaCodecAacEncoder.getInstance().setEncoderListener((buf, bufferInfo) -> {
                addAudioFrame(buf, bufferInfo);
            });
            // The recorder gets the requested video format and the AAC format; recordFilePath may
            // be null.
            mp4Recorder.setMediaInfo(vformat, aformat, recordFilePath);

            // audioRunning is set before start so that the loop's first check passes.
            audioThread = new Thread(() -> runAudioLoop());
            audioRunning = true;
            audioThread.start();
            // Set before showNotification, which does nothing otherwise; the service becomes
            // foreground before the projection is requested, which newer Android versions require.
            streaming = true;

            showNotification();

            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            // Null when the capture was refused or its intent is missing: nothing can be captured.
            if (mediaProjection == null) {
                stopRecording();
                return;
            }

            // Android 14 refuses to capture (IllegalStateException) until a callback is registered.
            mediaProjection.registerCallback(new MediaProjection.Callback() { }, handler);
            // Mirrors into the encoder's inputSurface at the chosen size and density; from here
            // on, frames flow into encoderCallback.
            mediaProjection.createVirtualDisplay("Recording Display", width, height, displayDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null);

            try {
                // STREAM_STARTED is sent only once the virtual display exists.
                statusMessenger.send(Message.obtain(null, MSG_STATUS_ID,
                        0, CMD_START_STREAM, ScreenStreamerEvent.STREAM_STARTED));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no DisplayManager, the same display error is reported as for a missing default
            // display.
            postDisplayError();
        }
    }

    /**
     * Clears the flag, then interrupts and joins the audio thread, so its loop has ended before
     * the effects and the AudioRecord are released.
     */
    private void stopAudio() {
        audioRunning = false;

        if (audioThread != null) {
            audioThread.interrupt();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // If the waiting thread is interrupted, the audio thread is interrupted again and
                // the join is abandoned.
                audioThread.interrupt();
            }
            audioThread = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (acousticEchoCanceler != null) {
                acousticEchoCanceler.setEnabled(false);
                acousticEchoCanceler.release();
                acousticEchoCanceler = null;
            }

            if (automaticGainControl != null) {
                automaticGainControl.setEnabled(false);
                automaticGainControl.release();
                automaticGainControl = null;
            }
        }

        if (audioRecord != null) {
            audioRecord.setRecordPositionUpdateListener(null);
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Stops the MP4 recorder first, then the capture chain and notification, and finally reports
     * STREAM_STOPPED as a reply to CMD_STOP_STREAM.
     */
    private void stopRecording() {
        mp4Recorder.stopRecording();
        releaseEncoders();
        hideNotification();
        try {
            statusMessenger.send(Message.obtain(null, MSG_STATUS_ID,
                    0, CMD_STOP_STREAM, ScreenStreamerEvent.STREAM_STOPPED));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once armed, posts a 10-byte zero array with the current pts every 150 ms until
     * clearDupPrevFrame removes it, filling gaps while the encoder produces no output.
     */
    private Runnable dupFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastFrameTimeMs >= 0) {
                int curPts = (int) ((System.nanoTime() - startTimeNanos) / 1000000);

                byte[] stub = new byte[10];
                NativeCalls.postVideoEncodedFrame(stub, curPts);
            }
            // Reschedules itself, so it keeps repeating until it is removed.
            handler.postDelayed(this, 150);
        }
    };

    /**
     * getService is package-private, so only same-package callers can reach the instance through
     * the binder.
     */
    public class ServiceBinder extends Binder {
        ScreenCaptureService getService() {
            return ScreenCaptureService.this;
        }
    }

    /**
     * Replaces the notification; it is shown at once only while streaming, and otherwise at the
     * next start.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
        showNotification();
    }

    /**
     * Turning the mode off stops any running provider at once; turning it on changes frame
     * filtering right away, but a provider only starts at the next prepareVideoEncoder.
     */
    public void setPreparingMode(boolean preparingMode, String text) {
        this.preparingMode = preparingMode;
        this.preparingText = text;

        if (!preparingMode && preparingProvider != null)
            preparingProvider.stop();
    }
}
