/*
 * Runs a camera-and-microphone RTMP streamer from an Activity's lifecycle callbacks. onCreate
 * restores a pending-stream flag and camera id from the saved bundle, and onCreateView shows the
 * init stub and starts a performance test. When that test completes it calls initCamera, and the
 * provider's preview callback then calls finishInit, which marks the streamer initialized and
 * starts any pending stream. Most public operations do nothing until initialized and report
 * ERROR_PERMISSIONS when camera or audio permission is missing. Connection errors and fps updates
 * are posted through one lazily created Handler. The events listener is held only between onResume
 * and onPause.
 */
package com.soltania.avlib;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.soltania.avlib.core.CameraMicProvider;
import com.soltania.avlib.core.EncoderPerformance;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.avlib.core.PerformanceTask;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.avlib.utils.L;
import com.soltania.avlib.utils.Permissions;
import com.soltania.avlib.view.CameraStreamView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraStreamer {

    /**
     * startStreaming requires serverUrl to start with "rtmp" in any letter case; the setters
     * change both fields only while no stream is running.
     */
    private String serverUrl,recordFile;
    /**
     * Restored from the saved bundle and consumed once by finishInit, so a stream that was running
     * before the activity was recreated starts again.
     */
    private boolean pendingStart;
    private IStreamerEvents streamerEvents;
    private Handler handler;
    private CameraStreamView previewView;
    private Activity activity;
    private CameraMicProvider cameraProvider;
    protected boolean isResumed;
    /**
     * Set by finishInit, or by initCamera when permissions are missing; cleared in onCreate and
     * whenever a performance test starts; guards the public operations.
     */
    private boolean initialized;
    private Timer fpsTimer;
    private TimerTask fpsTask;
    private PerformanceTask performanceTask;
    private PreviewScaleType previewScaleType;
    private PerformanceTask.IPerformanceListener performanceListener;
    /**
     * -1 means no camera chosen; passed to the CameraMicProvider constructor when the provider is
     * first built.
     */
    private int cameraId;
    private Runnable reinitRunnable;
    private CamType camType;
    private boolean logsEnabled = false;
    /**
     * Filled by onSizeObtained; setPreviewSize accepts only members of this list.
     */
    private List<PreviewSize> availablePreviewSizes = new ArrayList<>();

    public CameraStreamer() {
        this(CamType.MAIN);
    }

    public CameraStreamer(CamType type) {
        camType = type;
    }

    public void onCreate(Activity act, Bundle savedInstanceState) {
        initialized = false;
        activity = act;
        // Creating the Handler here binds it to the Looper of the thread that calls onCreate.
        getHandler();
        RtmpWrapper.init(logsEnabled);
        L.LOG("CAM: onCreate");
        cameraId = -1;
        pendingStart = false;
        if (savedInstanceState != null) {
            pendingStart = savedInstanceState.getBoolean("CameraStreamer_stream_state", false);
            cameraId = savedInstanceState.getInt("CameraStreamer_stream_cam_id", -1);
        }
        // Only a fresh start picks the camera: 2 cameras give 2 % 1 = 0, 3 give 3 % 2 = 1, and 1
        // camera switches to FRONT with 1 % 1 = 0.
        if(savedInstanceState==null && camType==CamType.MAIN){
            int cams =Camera.getNumberOfCameras();
            if(cams<=1){
                camType = CamType.FRONT;
            }
            cameraId = Camera.getNumberOfCameras()%(cams>1?cams-1:1);
        }
        L.LOG("CAM: onCreate isStreaming: " + pendingStart);
        performanceListener = new PerformanceTask.IPerformanceListener() {
            @Override
            public void onPerformanceTestStarted() {
                initialized = false;
                L.LOG("CAM: onPerformanceTestStarted");
                if (streamerEvents != null) {
                    streamerEvents.onInitStarted();
                }
            }

            @Override
            public void onPerformanceTestCompleted(int perfLevel) {
                // onDestroy clears activity, so a test finishing after destruction is ignored.
                if (activity == null) {
                    return;
                }
                L.LOG("CAM: onPerformanceTestCompleted");
                previewView.getInitStub().setVisibility(View.GONE);
                previewView.getSurface().setVisibility(View.VISIBLE);
                initCamera(perfLevel);
            }
        };
    }

    /**
     * Uses the keys onCreate reads; the camera id is saved only once a provider exists.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("CameraStreamer_stream_state", isStarted());
        if (cameraProvider != null) {
            outState.putInt("CameraStreamer_stream_cam_id", cameraProvider.getCameraId());
        }
    }

    /**
     * Skipped while paused or before the view is measured, because the provider is reinitialised
     * with the view's width and height.
     */
    private void reinitCamera() {
        if (cameraProvider != null && isResumed) {
            L.LOG("CAM: reinitCamera");
            if (previewView != null && previewView.getMeasuredWidth() != 0 && previewView.getMeasuredHeight() != 0) {
                cameraProvider.reinitCamera(previewView.getMeasuredWidth(), previewView.getMeasuredHeight(), true);
            }
        }
    }

    public void onCreateView(CameraStreamView view,PreviewScaleType scaleType) {
        previewScaleType = scaleType;
        previewView = view;
        reinitRunnable = () -> reinitCamera();
        if (previewView != null) {
            previewView.getInitStub().setVisibility(View.VISIBLE);
            previewView.getSurface().setVisibility(View.GONE);
        }
        // A new performance test runs on every view creation; its completion drives initCamera.
        performanceTask = new PerformanceTask(activity);
        performanceTask.checkPerformance(getHandler(), performanceListener);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (!initialized) {
            return;
        }
        if (!hasPermissions()) {
            return;
        }
        L.LOG("CAM: onConfigurationChanged");
        previewView.getSurface().setVisibility(View.INVISIBLE);
        // Rotation is reset to 0, set to 90 for portrait, then forced to 180 when the display is
        // at ROTATION_270, so portrait at 270 ends at 180.
        cameraProvider.setPreviewRotation(0);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraProvider.setPreviewRotation(90);
        }
        if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            cameraProvider.setPreviewRotation(180);
        }
        // Rapid configuration changes collapse into one reinit, 333 ms after the last change.
        getHandler().removeCallbacks(reinitRunnable);
        getHandler().postDelayed(reinitRunnable, 333);
    }

    /**
     * The activity is cleared only once the camera provider exists, so a streamer that never
     * reached initCamera keeps its reference; a camera started before init completed is released.
     */
    public void onDestroy() {
        RtmpWrapper.destroy();
        performanceTask.cancel();
        performanceListener=null;
        if (!initialized && cameraProvider == null) {
            return;
        }
        if (!hasPermissions()) {
            return;
        }
        // After this hasPermissions returns false, turning most public methods into no-ops.
        activity=null;
        L.LOG("CAM: onDestroy");
        cameraProvider.release();
    }

    public void onPause() {
        // The listener is dropped even before init, so no callbacks reach a paused client until
        // onResume supplies one.
        streamerEvents = null;
        if (!initialized) {
            return;
        }
        if (!hasPermissions()) {
            return;
        }
        getHandler().removeCallbacks(reinitRunnable);
        isResumed = false;
        L.LOG("CAM: onPause");
        cameraProvider.onPause();
        cancelFpsTimer();
        getHandler().removeCallbacks(null);
    }

    public void onResume(IStreamerEvents listener) {
        // Both are set before the init check, so a listener given before init finishes still
        // receives onInitCompleted.
        isResumed = true;
        streamerEvents = listener;
        if (!initialized) {
            return;
        }
        if (!hasPermissions()) {
            postState(StreamerState.ERROR_PERMISSIONS);
            return;
        }
        L.LOG("CAM: onResume");
        // A provider can be missing while initialized when initCamera lacked permissions; with
        // permissions now granted the performance test is run again.
        if (cameraProvider == null) {
            performanceTask = new PerformanceTask(activity);
            performanceTask.checkPerformance(getHandler(), performanceListener);
        } else {
            cameraProvider.onResume();
            // Restores the fps timer stopped in onPause and reports the current stream state.
            if (cameraProvider.isStarted()) {
                startFpsTimer();
            }
            if (streamerEvents != null) {
                streamerEvents.onStreamStateChanged(cameraProvider.isStarted() ? StreamerState.STREAM_STARTED : StreamerState.STREAM_STOPPED);
            }
        }
    }

    public boolean isStarted() {
        if (!hasPermissions()) {
            return false;
        }
        if (cameraProvider == null) {
            return false;
        }
        return cameraProvider.isStarted();
    }

    public void switchCamera() {
        if(!initialized){
            return;
        }
        if (!hasPermissions()) {
            postState(StreamerState.ERROR_PERMISSIONS);
            return;
        }
        if (cameraProvider.getNumberOfCameras() > 0) {
            cameraProvider.switchCameraFace(previewView.getMeasuredWidth(), previewView.getMeasuredHeight());
        }
    }

    /**
     * notifyStateChanged reads the listener when the message runs, so a state posted just before
     * onPause is dropped.
     */
    private void postState(StreamerState st) {
        getHandler().post(() -> notifyStateChanged(st));
    }

    /**
     * Runs on each preview-ready callback: onInitCompleted fires only the first time, and a
     * pending start is consumed once.
     */
    private void finishInit() {
        if (!initialized) {
            initialized = true;
            if (streamerEvents != null) {
                streamerEvents.onInitCompleted();
            }
        }
        if (pendingStart) {
            pendingStart = false;
            startStreaming();
        }
    }

    public void startStreaming() {
        if (!initialized) {
            return;
        }
        if (!hasPermissions()) {
            postState(StreamerState.ERROR_PERMISSIONS);
            return;
        }
        L.LOG("CAM: startStreaming");
        if (TextUtils.isEmpty(serverUrl) || !serverUrl.toLowerCase().startsWith("rtmp")) {
            if (streamerEvents != null) {
                streamerEvents.onStreamStateChanged(StreamerState.ERROR_SERVER);
            }
            return;
        }
        cameraProvider.setStreamUrl(serverUrl, recordFile);
        // These callbacks are posted to the Handler before reaching the listener.
        cameraProvider.startStream(new RtmpWrapper.StreamStatusListener() {
            @Override
            public void onConnectionLost() {
                postState(StreamerState.ERROR_CONNECTION);
            }

            @Override
            public void onConnectionFail() {
                postState(StreamerState.ERROR_CONNECTION);
            }
        });
        startFpsTimer();
        // STREAM_STARTED is reported as soon as startStream returns, separately from the
        // connection callbacks.
        if (streamerEvents != null) {
            streamerEvents.onStreamStateChanged(StreamerState.STREAM_STARTED);
        }
    }

    public void stopStreaming() {
        if (!initialized) {
            return;
        }
        if (!hasPermissions()) {
            postState(StreamerState.ERROR_PERMISSIONS);
            return;
        }
        // STREAM_STOPPED is reported before the provider stops.
        if (streamerEvents != null) {
            streamerEvents.onStreamStateChanged(StreamerState.STREAM_STOPPED);
        }
        cameraProvider.stopStream();
        cancelFpsTimer();
    }

    private void startFpsTimer() {
        // Cancelling first keeps at most one timer alive.
        cancelFpsTimer();
        fpsTimer = new Timer();
        fpsTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only posts, so the listener is called on the Handler's thread,
                // first after 1 s and then every 1 s; fps of 0 or less is not reported.
                getHandler().post(() -> sendFpsUpdate());
            }

            private void sendFpsUpdate() {
                int fps = RtmpWrapper.getCurrentVideoFps();
                if (fps > 0 && streamerEvents != null) {
                    streamerEvents.onStreamingFpsChanged(fps);
                }
            }
        };
        fpsTimer.schedule(fpsTask, 1000, 1000);
    }

    private void cancelFpsTimer() {
        if (fpsTimer != null) {
            fpsTimer.purge();
            fpsTimer.cancel();
            // A cancelled Timer cannot be rescheduled, so startFpsTimer always builds a new one.
            fpsTimer = null;
        }
    }

    private boolean hasPermissions() {
        if (activity == null) {
            return false;
        }
        return Permissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private void notifyStateChanged(StreamerState st) {
        if (streamerEvents != null) {
            streamerEvents.onStreamStateChanged(st);
        }
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    private void initCamera(int perfLevel) {
        L.LOG("CAM: initCamera");
        // Without permissions the error is posted and init is still marked complete so the client
        // leaves its init state, but no provider is created.
        if (!hasPermissions()) {
            postState(StreamerState.ERROR_PERMISSIONS);
            if (!initialized) {
                initialized = true;
                if (streamerEvents != null) {
                    streamerEvents.onInitCompleted();
                }
            }
            return;
        }
        EncoderPerformance perf = PerformanceTask.getPerformance(perfLevel);
        // streamer status 3: a stream is already running
        boolean streamingAlready = RtmpWrapper.getStreamerStatus() == 3;
        // An existing provider is reused when initCamera runs again after another performance
        // test.
        if (cameraProvider == null) {
            cameraProvider = new CameraMicProvider(activity, cameraId);
        }
        // The preview-ready callback is where initialization actually completes.
        cameraProvider.setCameraPreviewListener(() -> finishInit());
        cameraProvider.setPreviewScaleType(previewScaleType);
        // Same rotation rules as onConfigurationChanged; an undefined orientation leaves the
        // rotation unchanged.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraProvider.setPreviewRotation(90);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraProvider.setPreviewRotation(0);
        }
        if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            cameraProvider.setPreviewRotation(180);
        }
        if (!streamingAlready) {
            cameraProvider.setEnableAutoSizeDetection(true, perf);
        }
        L.LOG("CAM: initCamera setSurfaceView");
        previewView.getInitStub().setVisibility(View.GONE);
        previewView.getSurface().setVisibility(View.VISIBLE);
        cameraProvider.setSurfaceView(previewView.getSurface());
        cameraProvider.setOnCameraSizeListener(new CameraMicProvider.ICameraSizeListener() {
            @Override
            public void onPreviewSizeSelected(PreviewSize size) {
                if(streamerEvents!=null){
                    streamerEvents.onPreviewSizeSelected(size);
                }
            }

            @Override
            public void onSizeObtained(List<Camera.Size> list) {
                // Replaces the cached sizes that setPreviewSize checks against, then passes the
                // same list to the listener.
                final List<PreviewSize> sizesList = new ArrayList<>();
                for (Camera.Size size: list) {
                    sizesList.add(new PreviewSize(size.width,size.height));
                }
                availablePreviewSizes.clear();
                availablePreviewSizes.addAll(sizesList);
                if(streamerEvents!=null){
                    streamerEvents.onPreviewSizesAvailable(sizesList);
                }
            }
        });
        // A false return is reported as ERROR_CAMERA_BUSY; initialized stays unchanged here.
        if (!cameraProvider.startCamera(true)) {
            if (streamerEvents != null) {
                streamerEvents.onStreamStateChanged(StreamerState.ERROR_CAMERA_BUSY);
            }
        }
    }

    /**
     * logsEnabled is read only by RtmpWrapper.init in onCreate, so this must be called before
     * onCreate.
     */
    public void enableLogs(){
        logsEnabled=true;
    }

    public PreviewSize getCurrentPreviewSize(){
        if(cameraProvider==null){
            // (-1, -1) means no camera provider exists yet.
            return new PreviewSize(-1,-1);
        }
        return new PreviewSize(cameraProvider.getPreviewWidth(),cameraProvider.getPreviewHeight());
    }

    public boolean setPreviewSize(PreviewSize resolution){
        if(!initialized){
            return false;
        }
        if (!hasPermissions()) {
            postState(StreamerState.ERROR_PERMISSIONS);
            return false;
        }
        // Membership is checked with List.contains, which relies on PreviewSize equality.
        if(!availablePreviewSizes.contains(resolution)){
            return false;
        }
        // While streaming the size is not applied, yet true is still returned.
        if(!isStarted()){
            cameraProvider.setPreviewResolution(resolution.getWidth(),resolution.getHeight());
            cameraProvider.reinitCamera(previewView.getMeasuredWidth(),previewView.getMeasuredHeight(), true);
        }
        return true;
    }

    public void setServerUrl(String serverUrl) {
        // isStarted is false without permissions, so the URL can also be changed then.
        if (!isStarted()) {
            this.serverUrl = serverUrl;
        }
    }

    public void setRecordFile(String recordFile) {
        if (!isStarted()) {
            this.recordFile = recordFile;
        }
    }

    public boolean isFrontCamera() {
        if (cameraProvider == null) {
            // Reports true until a camera provider exists.
            return true;
        }
        return cameraProvider.isFrontCamera();
    }

    public void setVideoBitrate(VideoBitrate bitrate) {
        if (!isStarted()) {
            RtmpWrapper.setCodecVideoBitrate(bitrate.get());
        }
    }

    public void setAudioBitrate(AudioBitrate bitrate) {
        if (!isStarted()) {
            RtmpWrapper.setCodecAudioBitrate(bitrate.get());
        }
    }

    public VideoBitrate getVideoBitrate() {
        return VideoBitrate.fromInt(NativeCalls.getVideoBitrate());
    }

    public AudioBitrate getAudioBitrate() {
        return AudioBitrate.fromInt(NativeCalls.getAudioBitrate());
    }

    public void enableAudio(boolean enable) {
        RtmpWrapper.enableAudio(enable);
    }

    public boolean isAudioEnabled() {
        // The native flag uses 1 for enabled.
        return RtmpWrapper.isAudioEnabled() == 1;
    }

    public List<PreviewSize> getAvailablePreviewSizes() {
        // Returns the internal list itself, which onSizeObtained clears and refills.
        return availablePreviewSizes;
    }
}
