/*
 * Runs a camera preview on a TextureView and microphone capture, and feeds NV21 preview frames and
 * 16-bit mono PCM to RtmpWrapper, while the H.264 and AAC encoder output is written through an
 * Mp4FileRecorder. Preview callbacks copy each frame into a concurrent queue, which a separate
 * frame thread drains; audio is read on its own thread at audio priority. The shared `streaming`
 * flag decides whether preview frames are queued at all. The TextureView listener opens the camera
 * once a surface exists, and startCamera picks the preview size, frame-rate range and focus mode,
 * while fixSurfaceSize scales the view to the video's aspect ratio. setSurfaceView must come
 * before any startCamera call, and the preview resolution must be set before startStream, which
 * sizes the encoder from it.
 */
package com.soltania.avlib.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltania.avlib.AudioBitrate;
import com.soltania.avlib.PreviewScaleType;
import com.soltania.avlib.PreviewSize;
import com.soltania.avlib.VideoBitrate;
import com.soltania.avlib.utils.Connectivity;
import com.soltania.avlib.utils.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CameraMicProvider implements Camera.PreviewCallback {

    /**
     * Capture rate in Hz for the AudioRecord opened in recordAudio.
     */
    public static final int ASAMPLERATE = 44100;

    /**
     * Milliseconds after a tap-to-focus completes before continuous video focus is restored.
     */
    private static int focusResetDelay = 4000;

    /**
     * Both stay -1 until a resolution is set; they size the encoder, the preview callback buffer
     * and the aspect ratio used by fixSurfaceSize.
     */
    public int vPrevWidth = -1, vPrevHeight = -1;
    private PreviewScaleType scaleType;
    /**
     * Requested rate; startCamera overwrites it with the upper bound of the chosen preview fps
     * range divided by 1000.
     */
    public int mVideoEncoderFps = 24;
    private Context context;
    /**
     * Cached view size used when the surface first appears; startCamera resets both to 0, so the
     * next surface-available event measures the view again.
     */
    private int measuredHeight, measuredWidth;
    private TextureView textureView;
    private Camera camera;
    private int cameraId;
    private boolean backCamera;
    /**
     * Auto sizing runs at most once per camera face: autoSizeApplied is set after a size is chosen
     * and cleared by switchCameraFace.
     */
    private boolean autoSizeEnabled;
    private boolean autoSizeApplied;
    private EncoderPerformance encoderPerformance;
    /**
     * One NV21-sized buffer that the camera fills for each frame and that onPreviewFrame hands
     * back after every frame.
     */
    private byte callbackBuffer[];
    private Runnable focusTask;

    private AudioRecord audioRecord;
    private Thread audioThread;
    /**
     * Loop condition of the capture loop in recordAudio; it is set before the audio thread starts
     * and cleared by stopAudioCapture.
     */
    private boolean audioRunning = false;

    private Mp4FileRecorder mp4Recorder;

    private int previewRotation = 0;
    private Handler handler;
    private boolean streaming;

    private ICameraSizeListener sizeListener;
    private ICameraPreviewStartListener previewStartListener;
    private Runnable showSurfaceTask;
    private SurfaceTexture surfaceTexture;
    /**
     * True once the camera has been given the surface texture; onSurfaceTextureUpdated binds the
     * texture whenever this is false.
     */
    private boolean previewTextureBound;

    /**
     * Static, so these effects are shared by every instance of the class.
     */
    private static AcousticEchoCanceler echoCanceler;
    private static AutomaticGainControl gainControl;
    private String streamUrl;
    private String recordPath;

    private Thread frameThread;
    /**
     * onPreviewFrame notifies this lock after queuing a frame to wake the frame thread.
     */
    private final Object frameLock = new Object();
    private ConcurrentLinkedQueue<byte[]> frameQueue = new ConcurrentLinkedQueue<>();

    /**
     *
     * @param context application context
     * @param cameraId id of camera
     */
    public CameraMicProvider(Context context, int cameraId) {
        this.context = context;
        // An id of -1 selects the highest camera index and marks it front-facing; any other id is
        // used as given and treated as a back camera.
        if (cameraId == -1) {
            this.backCamera = false;
            this.cameraId = Camera.getNumberOfCameras() - 1;
        } else {
            this.backCamera = true;
            this.cameraId = cameraId;
        }
        this.autoSizeApplied = false;
        NativeCalls.iP(this.context);
        MediaCodec264Encoder.getInstance();
        mp4Recorder = new Mp4FileRecorder();
    }

    /**
     * Runs on the frame thread and sends each queued frame to onGetYuvFrame. The 200 ms timeout
     * means a frame queued just before the wait is still sent on the next pass. A wait that is
     * interrupted clears the interrupt flag, so the catch interrupts the thread again so the loop
     * test sees it and the loop ends.
     */
    private void drainFrameQueue() {
        while (!Thread.interrupted()) {
            while (!frameQueue.isEmpty()) {
                onGetYuvFrame(frameQueue.poll());
            }
            synchronized (frameLock) {
                try {
                    frameLock.wait(200L);
                } catch (InterruptedException e) {
                    if (frameThread != null) frameThread.interrupt();
                }
            }
        }
    }

    /**
     * Posted by onAutoFocusDone. It restores continuous video focus when the camera supports it
     * and drops the tapped focus area; any failure is ignored and the focus is left as it was.
     */
    private void applyContinuousFocus() {
        try {
            if (camera != null && textureView != null) {
                Camera.Parameters p = camera.getParameters();
                if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                p.setFocusAreas(null);
                camera.setParameters(p);
            }
        } catch (Exception ignored) {
        }
    }

    private void stopAudioCapture() {
        // The capture loop is stopped and the thread joined before the effects and AudioRecord are
        // released, so the recorder is not released while the audio thread is still reading from
        // it.
        audioRunning = false;
        if (audioThread != null) {
            audioThread.interrupt();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                audioThread.interrupt();
            }
            audioThread = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (echoCanceler != null) {
                echoCanceler.setEnabled(false);
                echoCanceler.release();
                echoCanceler = null;
            }
            if (gainControl != null) {
                gainControl.setEnabled(false);
                gainControl.release();
                gainControl = null;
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
     * Runs on the audio thread started by startStream and returns at once if a recorder already
     * exists. The AudioRecord uses the platform's minimum buffer size for 44.1 kHz mono 16-bit
     * input.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void recordAudio() {
        if (this.audioRecord != null) return;
        int sampleRate = ASAMPLERATE;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, audioFormat, minBufferSize);
        // Echo cancelling and gain control are attached to the recorder's audio session only where
        // the device offers them; create may return null, which is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                if (gainControl != null) {
                    gainControl.setEnabled(true);
                }
            }
        }
        audioRecord.startRecording();
        // 2048 bytes is 1024 mono 16-bit samples, about 23 ms of audio at 44100 Hz.
        byte[] buffer = new byte[2048];
        while (audioRunning && !Thread.interrupted()) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A zero or negative result ends capture; the recorder itself is stopped and released
            // only in stopAudioCapture.
            if (read <= 0) break;
            // Only the bytes read are passed on; the buffer is reused for the next read.
            onGetPcmFrame(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
        }
    }

    /**
     * The back camera streams the preview rotation unchanged; the front camera maps 90 to 270 and
     * passes others through, so a front preview at 90 or 270 is streamed at 270.
     */
    private int getStreamRotation() {
        if (backCamera)
            return getPreviewRotation();
        else
            return getPreviewRotation() == 90 ? 270 : getPreviewRotation();
    }

    private Handler getHandler() {
        // Created on first use, so it binds to the Looper of the thread that first calls this, and
        // that thread needs a Looper.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        return handler;
    }

    /**
     * A single Runnable instance is kept so that stopCamera can remove the pending show by
     * identity.
     */
    private Runnable getShowSurfaceTask() {
        if (showSurfaceTask == null) {
            showSurfaceTask = new Runnable() {
                @Override
                public void run() {
                    showSurface();
                }
            };
        }
        return showSurfaceTask;
    }

    private void showSurface() {
        textureView.setVisibility(View.VISIBLE);
    }

    public void switchCameraFace(int viewWidth, int viewHeight) {
        // Moves to the next camera id cyclically; with two cameras, id 1 becomes 0.
        cameraId = (getCameraId() + 1) % getNumberOfCameras();

        // The view is resized with the current preview resolution before the camera is reopened.
        fixSurfaceSize(viewWidth, viewHeight);
        stopCamera();
        autoSizeApplied = false;
        // backCamera is flipped each time rather than read from the new camera.
        if (backCamera) {
            backCamera = false;
        } else {
            backCamera = true;
        }
        // Passing only restore makes startCamera measure the view itself and defer if no surface
        // texture exists yet.
        startCamera(true);
        textureView.requestLayout();
        // camera stays null when the new camera could not be opened
        if (camera != null)
            camera.startPreview();
        // The view is made visible again 333 ms later through the shared show task.
        getHandler().postDelayed(getShowSurfaceTask(), 333);
    }

    public void reinitCamera(int viewWidth, int viewHeight, boolean restore) {
        fixSurfaceSize(viewWidth, viewHeight);
        stopCamera();
        // stopCamera has just cleared camera, so the last argument is true here and startCamera
        // continues even without a surface texture.
        startCamera(restore, viewWidth, viewHeight, camera == null);
        textureView.requestLayout();
        if (camera != null)
            camera.startPreview();
        getHandler().postDelayed(getShowSurfaceTask(), 333);
    }

    public void setPreviewResolution(int width, int height) {
        vPrevWidth = width;
        vPrevHeight = height;
        // The stream's frame size is updated together with the preview size.
        RtmpWrapper.setStreamVideoWidthHeight(width, height);
    }

    public int getPreviewWidth() {
        return vPrevWidth;
    }

    public int getPreviewHeight() {
        return vPrevHeight;
    }

    /**
     * Takes effect on the next startCamera while autoSizeApplied is still false.
     */
    public void setEnableAutoSizeDetection(boolean enable, EncoderPerformance encoderPerformance) {
        autoSizeEnabled = enable;
        this.encoderPerformance = encoderPerformance;
    }

    public boolean isAutoSizeDetection() {
        return autoSizeEnabled;
    }

    public void setStreamUrl(String streamUrl, String recordPath) {
        this.streamUrl = streamUrl;
        this.recordPath = recordPath;
    }

    /**
     * Start stream.
     */
    public void startStream(RtmpWrapper.StreamStatusListener streamStatusListener) {
        // The wrapper listener stops the whole stream first, then forwards the failure or loss to
        // the caller's listener if one was given.
        RtmpWrapper.setStatusListener(new RtmpWrapper.StreamStatusListener() {
            @Override
            public void onConnectionFail() {
                CameraMicProvider.this.stopStream();
                if (streamStatusListener != null) {
                    streamStatusListener.onConnectionFail();
                }
            }

            @Override
            public void onConnectionLost() {
                CameraMicProvider.this.stopStream();
                if (streamStatusListener != null) {
                    streamStatusListener.onConnectionLost();
                }
            }
        });
        // The encoders and recorder are configured before the frame thread starts, because preview
        // frames are queued as soon as streaming is true; the streamer starts last, since a
        // connection that fails at once stops the stream on the streamer's thread.
        MediaFormat videoEncodeFormat = MediaCodec264Encoder.getInstance().init(vPrevWidth, vPrevHeight, mVideoEncoderFps);
        // The AAC encoder takes its bitrate from RtmpWrapper; only the H.264 encoder is started
        // here.
        MediaFormat audioEncodeFormat = MediaCodecAacEncoder.getInstance().init(RtmpWrapper.getAudioBitrate());
        MediaCodec264Encoder.getInstance().setEncoderListener(this::writeVideoFrame);
        MediaCodecAacEncoder.getInstance().setEncoderListener(this::writeAudioFrame);
        // The recorder gets both encoder formats and the path given earlier to setStreamUrl.
        mp4Recorder.setMediaInfo(videoEncodeFormat, audioEncodeFormat, recordPath);
        MediaCodec264Encoder.getInstance().startEncoder();
        streaming = true;
        audioThread = new Thread(this::runAudioCapture);
        // The flag is set before start() so the capture loop sees it as true on its first check.
        audioRunning = true;
        audioThread.start();
        startFrameThread();
        // The last argument is true when the H.264 encoder's input color format is YUV420
        // semi-planar.
        RtmpWrapper.startCameraStream(streamUrl, false, context, MediaCodec264Encoder.getInstance().getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    private void startFrameThread() {
        frameThread = new Thread(this::drainFrameQueue);
        frameThread.start();
    }

    private boolean isFrontFacing() {
        return !backCamera;
    }

    public boolean isFrontCamera() {
        return !backCamera;
    }

    private void runAudioCapture() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        recordAudio();
    }

    /**
     * Stop stream.
     */
    public void stopStream() {
        // The streamer is stopped first and streaming cleared next so no further preview frames
        // are queued; then the encoder is released, the audio thread joined, the frame thread
        // stopped and the recording closed.
        RtmpWrapper.stopStream();
        streaming = false;
        MediaCodec264Encoder.getInstance().release();
        stopAudioCapture();
        stopFrameThread();
        mp4Recorder.stopRecording();
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getNumberOfCameras() {
        // Returns -1 while no camera is open, not the device's camera count.
        if (camera != null)
            return Camera.getNumberOfCameras();
        return -1;
    }

    public void setOnCameraSizeListener(ICameraSizeListener listener) {
        sizeListener = listener;
    }

    public boolean isStarted() {
        return streaming;
    }

    public void setPreviewScaleType(PreviewScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public boolean startCamera(boolean restore) {
        // Zero width and height make startCamera measure the view, and false makes it wait for a
        // surface texture.
        return startCamera(restore, 0, 0, false);
    }

    public boolean startCamera(boolean restore, int width, int height, boolean ignoreSurface) {
        // Any pending focus reset is cancelled and a fresh task is created for this camera
        // session.
        if (focusTask != null)
            getHandler().removeCallbacks(focusTask);
        focusTask = new Runnable() {
            @Override
            public void run() {
                applyContinuousFocus();
            }
        };

        // Without a surface texture and without ignoreSurface, it returns true without opening the
        // camera; onSurfaceTextureAvailable calls startCamera again once the surface exists.
        if (surfaceTexture == null) {
            if (textureView.getSurfaceTexture() != null) {
                surfaceTexture = textureView.getSurfaceTexture();
            } else if (!ignoreSurface) {
                L.LOG("CAM: startCamera. cameraView not inited yet");
                return true;
            }
        }

        // Clearing the flag lets the surface texture be bound again further down.
        if (restore) {
            previewTextureBound = false;
        }

        // An id outside 0 to count-1 is rejected before any open is attempted.
        if (cameraId > Camera.getNumberOfCameras() - 1 || cameraId < 0) return false;

        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened, reported
            // here as false.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            L.LOG("CAM: startCamera. exception when cam is opening");
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        // When the streamer's status is anything other than 3, the size is chosen or checked;
        // otherwise the current size is kept and only reported.
        if (RtmpWrapper.getStreamerStatus() != 3) {
            Camera.Size realSize = camera.new Size(getPreviewWidth(), getPreviewHeight());
            if (autoSizeEnabled && !autoSizeApplied) {
                if (context != null) {
                    // Only a fast connection that is not mobile keeps the bitrate for the chosen
                    // performance level. Otherwise the level is capped at MEDIUM1 and bitrates are
                    // fixed to 64 kbit/s for audio and 1024 kbit/s for video.
                    if (!Connectivity.isConnectedMobile(context) && Connectivity.isConnectedFast(context)) {
                        L.LOG("CAM: connection FAST");
                        RtmpWrapper.setCodecVideoBitrate(getBitrateFor(encoderPerformance).get());
                    } else {
                        if (encoderPerformance == EncoderPerformance.HIGH)
                            encoderPerformance = EncoderPerformance.MEDIUM1;
                        RtmpWrapper.setCodecAudioBitrate(AudioBitrate.B64K.get());
                        RtmpWrapper.setCodecVideoBitrate(VideoBitrate.B1024K.get());
                    }
                }
                // Candidates are sizes supported as both preview and picture size, sorted by
                // ascending width; the choice may be null, in which case the resolution is left
                // unchanged.
                List<Camera.Size> availableSizes = getSupportedSizes(parameters);
                realSize = chooseSupportedSize(availableSizes, encoderPerformance);
                if (realSize != null) {
                    setPreviewResolution(realSize.width, realSize.height);
                }
                autoSizeApplied = true;
            } else if (!parameters.getSupportedPreviewSizes().contains(realSize) || !parameters.getSupportedPictureSizes().contains(realSize)) {
                List<Camera.Size> availableSizes = getSupportedSizes(parameters);
                realSize = availableSizes != null && availableSizes.size() > 0 ? availableSizes.get(0) : realSize;
                setPreviewResolution(realSize.width, realSize.height);
            }
            if (sizeListener != null)
                sizeListener.onPreviewSizeSelected(new PreviewSize(getPreviewWidth(), getPreviewHeight()));

            // Camera.Size compares by width and height, so these contains checks are by value; an
            // invalid size returns false before any parameters are applied.
            if (realSize == null) return false;
            if (!parameters.getSupportedPreviewSizes().contains(realSize) || !parameters.getSupportedPictureSizes().contains(realSize))
                return false;
        } else {
            if (sizeListener != null)
                sizeListener.onPreviewSizeSelected(new PreviewSize(getPreviewWidth(), getPreviewHeight()));
        }

        // Picture size is kept equal to the preview size.
        parameters.setPictureSize(getPreviewWidth(), getPreviewHeight());
        parameters.setPreviewSize(getPreviewWidth(), getPreviewHeight());

        if (sizeListener != null)
            sizeListener.onSizeObtained(getSupportedSizes(parameters));

        // NV21 takes 12 bits per pixel, so 1280x720 needs 1280*720*3/2 = 1,382,400 bytes.
        int bufferSize = getPreviewWidth() * getPreviewHeight() * 3 / 2;
        callbackBuffer = new byte[bufferSize];

        // Ranges are in frames per second times 1000; the stream and encoder rate become the
        // range's upper bound, so a range of 15000 to 30000 gives 30 fps.
        int[] fpsRange = chooseFpsRange(mVideoEncoderFps, parameters.getSupportedPreviewFpsRange());
        RtmpWrapper.setVideoEncoderFPS(fpsRange[1] / 1000);
        mVideoEncoderFps = fpsRange[1] / 1000;
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

        parameters.setPreviewFormat(ImageFormat.NV21);

        if (parameters.getSupportedFlashModes() != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        if (parameters.getSupportedSceneModes() != null) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }

        //autofocus
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(parameters);
        // Display orientation uses the device-adjusted rotation from getPreviewRotation.
        camera.setDisplayOrientation(getPreviewRotation());
        // With the buffered callback, frames arrive only while a buffer is queued, which is why
        // onPreviewFrame returns the buffer after each frame.
        camera.addCallbackBuffer(callbackBuffer);
        camera.setPreviewCallbackWithBuffer(this);

        measuredHeight = measuredWidth = 0;
        try {
            // The texture is bound here only when restore is true; otherwise
            // onSurfaceTextureUpdated binds it on the next frame.
            if (textureView != null && restore) {
                if (surfaceTexture != null) {
                    camera.setPreviewTexture(surfaceTexture);
                    previewTextureBound = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failure to start the preview is only logged; the method still reports success.
        try {
            camera.startPreview();
            L.LOG("CAM: startCamera. Preview started successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Width and height of 0 mean the caller left sizing to this method, so the view's measured
        // size is used.
        if (width == 0 && height == 0) {
            width = textureView.getMeasuredWidth();
            height = textureView.getMeasuredHeight();
        }
        // The view is resized only when the size is positive, so an unmeasured view is left as it
        // is.
        if (width > 0 && height > 0) {
            fixSurfaceSize(width, height);
        }
        if (previewStartListener != null)
            previewStartListener.onPreviewStarted();

        return true;
    }

    /**
     * Receives AAC encoder output and adds it to the MP4 recording.
     */
    private void writeAudioFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        mp4Recorder.addAacFrame(byteBuffer, bufferInfo);
    }

    /**
     * onPreviewSizeSelected fires before the size is validated; onSizeObtained receives the sizes
     * supported as both preview and picture size.
     */
    public interface ICameraSizeListener {
        void onPreviewSizeSelected(PreviewSize size);

        void onSizeObtained(List<Camera.Size> sizes);
    }

    public interface ICameraPreviewStartListener {
        void onPreviewStarted();
    }

    /**
     * Scales the view about its centre so the preview keeps the video's aspect ratio. With a
     * rotation of 90 or 270 the frame's width runs along the view's height, so height/width is
     * compared with the ratio. CENTER_INSIDE shrinks one axis to fit; any other type stretches one
     * axis to fill. For example, at 90 degrees with 1280x720 video and a 1080x2160 view, sy is 2.0
     * and videoRatio about 1.778, so CENTER_INSIDE scales y by 0.5*1.778 ≈ 0.889, showing
     * 1080x1920.
     */
    private void fixSurfaceSize(int width, int height) {
        float videoRatio = ((float) vPrevWidth) / vPrevHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        Matrix matrix = new Matrix();
        if (getPreviewRotation() % 180 != 0) {
            float sy = ((float) height) / width;
            if (scaleType == PreviewScaleType.CENTER_INSIDE) {
                if (sy < videoRatio) {
                    matrix.setScale(sy / videoRatio, 1f, halfWidth, halfHeight);
                } else {
                    matrix.setScale(1f, (((float) width) / height) * videoRatio, halfWidth, halfHeight);
                }
            } else {
                if (sy < videoRatio) {
                    matrix.setScale(1f, (((float) width) / height) * videoRatio, halfWidth, halfHeight);
                } else {
                    matrix.setScale(sy / videoRatio, 1f, halfWidth, halfHeight);
                }
            }
        } else {
            float sx = ((float) width) / height;
            if (scaleType == PreviewScaleType.CENTER_INSIDE) {
                if (sx > videoRatio) {
                    matrix.setScale(((float) height) / width * videoRatio, 1f, halfWidth, halfHeight);
                } else {
                    matrix.setScale(1f, sx / videoRatio, halfWidth, halfHeight);
                }
            } else {
                if (sx > videoRatio) {
                    matrix.setScale(1f, sx / videoRatio, halfWidth, halfHeight);
                } else {
                    matrix.setScale(((float) height) / width * videoRatio, 1f, halfWidth, halfHeight);
                }
            }
        }
        textureView.setTransform(matrix);
        // The view is given exactly the requested width and height as RelativeLayout parameters.
        textureView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        L.LOG("CAM: fixSurfaceSize: " + width + " h: " + height);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isStarted()) {
            // Frames are queued only while streaming; otherwise the buffer is simply recycled and
            // the frame dropped.
            // A copy is queued, since the camera writes its next preview frame into the same
            // buffer, which is handed back below.
            frameQueue.add(data.clone());
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
        }
        // The single buffer is handed back whether or not the frame was queued.
        camera.addCallbackBuffer(this.callbackBuffer);
    }

    /**
     * Called on the frame thread; the timestamp comes from the H.264 encoder, together with the
     * stream rotation and the front-camera flag.
     */
    public void onGetYuvFrame(byte[] data) {
        RtmpWrapper.postVideoFrame(data, MediaCodec264Encoder.getInstance().getPts(), getStreamRotation(), isFrontFacing());
    }

    /**
     * Called on the audio thread for each chunk read.
     */
    public void onGetPcmFrame(byte[] data) {
        RtmpWrapper.postAudioFrame(data);
    }

    public void onResume() {
        // Reopens the camera with the texture bound again, then resumes the recording.
        startCamera(true);
        mp4Recorder.resumeRecording();
    }

    public void onPause() {
        stopCamera();
        mp4Recorder.pauseRecording();
    }

    public void release() {
        // Same shutdown as stopStream but also closes the camera. Clearing context makes a later
        // auto-size pass skip the connectivity-based bitrate choice.
        if (isStarted())
            RtmpWrapper.stopStream();
        streaming = false;
        MediaCodec264Encoder.getInstance().release();
        stopAudioCapture();
        stopCamera();
        stopFrameThread();
        mp4Recorder.stopRecording();
        context = null;
    }

    private void stopCamera() {
        if (this.camera != null) {
            // The frame callback is cleared before the preview stops and the camera is released.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        // Pending focus resets and show tasks from this session are dropped so they do not act on
        // a later camera.
        getHandler().removeCallbacks(focusTask);
        getHandler().removeCallbacks(showSurfaceTask);
        getHandler().removeCallbacks(null);
        previewTextureBound = false;
    }

    public void setCameraPreviewListener(ICameraPreviewStartListener listener) {
        previewStartListener = listener;
    }

    /**
     * Degrees, as accepted by Camera.setDisplayOrientation: 0, 90, 180 or 270.
     */
    public void setPreviewRotation(int r) {
        previewRotation = r;
    }

    public int getPreviewRotation() {
        // On one specific device model the back camera adds 180 degrees, so 90 becomes 270.
        if (Build.MODEL.equals("Nexus 5X") && backCamera) {
            return (previewRotation + 180) % 360;
        } else {
            return previewRotation;
        }
    }

    /**
     * Must be called before startCamera, which reads textureView without a null check.
     */
    public void setSurfaceView(final TextureView previewTextureView) {
        this.textureView = previewTextureView;

        L.LOG("CAM: setSurfaceView");
        this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    L.LOG("CAM: onSurfaceTextureAvailable");
                    // The view is measured only while the cached size is zero; startCamera resets
                    // it.
                    if (measuredHeight == 0 && measuredWidth == 0) {
                        measuredHeight = textureView.getMeasuredHeight();
                        measuredWidth = textureView.getMeasuredWidth();
                    }
                    if (!(measuredWidth == 0 || measuredHeight == 0)) {
                        fixSurfaceSize(measuredWidth, measuredHeight);
                    }

                    textureView.setVisibility(View.VISIBLE);
                    // The surface is stored before startCamera so the camera opens now instead of
                    // deferring again.
                    surfaceTexture = surface;
                    startCamera(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                L.LOG("CAM: onSurfaceTextureDestroyed");
                // The camera is closed when the surface goes away; returning false leaves
                // releasing the SurfaceTexture to the app rather than the view.
                surfaceTexture = null;
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    previewTextureBound = false;
                }
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                L.LOG("CAM: onSurfaceTextureSizeChanged");
                // The camera is given the resized surface and its preview is restarted; failures
                // are only logged.
                surfaceTexture = surface;
                try {
                    camera.setPreviewTexture(surface);
                    previewTextureBound = true;
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Binds the texture on the first updated frame whenever the camera is open but not
                // yet bound.
                if (camera != null && !previewTextureBound) {
                    L.LOG("CAM: onSurfaceTextureUpdated");
                    try {
                        camera.setPreviewTexture(surface);
                        previewTextureBound = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                surfaceTexture = surface;
            }
        });

        // Every touch on the view goes to tap-to-focus.
        this.textureView.setOnTouchListener((view, motionEvent) -> onTouchFocus(view, motionEvent));
    }

    private void stopFrameThread() {
        // Frames still queued are dropped before the thread is interrupted; the join waits at most
        // one second.
        frameQueue.clear();
        if (frameThread != null) {
            frameThread.interrupt();
            try {
                frameThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                frameThread.interrupt();
            }
            frameThread = null;
        }
    }

    /**
     * Receives H.264 encoder output and adds it to the MP4 recording.
     */
    private void writeVideoFrame(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        mp4Recorder.add264Frame(byteBuffer, bufferInfo);
    }

    /**
     * Keeps each preview size that matches a picture size in both width and height, then sorts by
     * width. Collections.sort is stable, so sizes of equal width stay in the camera's order.
     */
    private List<Camera.Size> getSupportedSizes(Camera.Parameters parameters) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPicturesSizes = parameters.getSupportedPictureSizes();

        List<Camera.Size> s = new ArrayList<>();
        for (Camera.Size size : supportedPreviewSizes) {
            for (Camera.Size pictureSize : supportedPicturesSizes) {
                if (pictureSize.width == size.width && pictureSize.height == size.height) {
                    s.add(size);
                    break;
                }
            }
        }

        Collections.sort(s, (lhs, rhs) -> compareSizesByWidth(lhs, rhs));

        return s;
    }

    /**
     * Compares width only; height does not affect the order.
     */
    private static int compareSizesByWidth(Camera.Size lhs, Camera.Size rhs) {
        if (lhs.width == rhs.width) {
            return 0;
        } else if (lhs.width < rhs.width) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * The fps is scaled to the platform's thousandths. For 24 with ranges [15000,15000],
     * [15000,30000] and [30000,30000], the fallback scores 18000, the middle range contains 24000
     * and scores 15000, so it wins. If no range contains the rate, the first one is used.
     */
    private static int[] chooseFpsRange(int fps, List<int[]> frameRates) {
        int desiredFps = fps * 1000;

        // Among the ranges that contain the desired rate, pick the one whose
        // bounds are closest to it in sum; the first range is the fallback.
        int[] bestRange = frameRates.get(0);
        int currentDiff = Math.abs(bestRange[0] - desiredFps) + Math.abs(bestRange[1] - desiredFps);
        for (int[] range : frameRates) {
            if (range[0] <= desiredFps && range[1] >= desiredFps) {
                int newDiff = (desiredFps - range[0]) + (range[1] - desiredFps);
                if (newDiff < currentDiff) {
                    bestRange = range;
                    currentDiff = newDiff;
                }
            }
        }

        return bestRange;
    }

    private VideoBitrate getBitrateFor(EncoderPerformance encoderPerformance) {
        // HIGH maps to 3072 kbit/s, MEDIUM1 to 2048 kbit/s, and MEDIUM2 and LOW to 1024 kbit/s.
        switch (encoderPerformance) {
            case HIGH:
                return VideoBitrate.B3072K;
            case MEDIUM1:
                return VideoBitrate.B2048K;
            case MEDIUM2:
            case LOW:
                return VideoBitrate.B1024K;
        }
        return VideoBitrate.B1024K;
    }

    private Camera.Size chooseSupportedSize(List<Camera.Size> availableSizes, EncoderPerformance encoderPerformance) {
        // Returns null for no sizes and the only size when there is just one.
        if (availableSizes == null || availableSizes.size() == 0)
            return null;
        if (availableSizes.size() == 1)
            return availableSizes.get(0);
        // With more than three sizes, every size wider than 1280 is removed from the list passed
        // in, in place.
        if (availableSizes.size() > 3) {
            Iterator<Camera.Size> it = availableSizes.iterator();
            int maxWidth = 1280;
            while (it.hasNext()) {
                Camera.Size s = it.next();
                if (s.width > maxWidth) {
                    it.remove();
                }
            }
        }
        // Each level takes the size whose width is closest to its target. For widths 320, 640 and
        // 1280 left after trimming, HIGH gets 1280, MEDIUM1 (1024) gets 1280, MEDIUM2 (600) gets
        // 640 and LOW (300) gets 320.
        int availableSizeIndexFor1280 = findClosestSizeIndex(availableSizes, 1280);
        int availableSizeIndexFor1024 = findClosestSizeIndex(availableSizes, 1024);
        int availableSizeIndexFor600 = findClosestSizeIndex(availableSizes, 600);
        int availableSizeIndexFor300 = findClosestSizeIndex(availableSizes, 300);
        switch (encoderPerformance) {
            case HIGH:
                return availableSizes.get(availableSizeIndexFor1280);
            case MEDIUM1:
                return availableSizes.get(availableSizeIndexFor1024);
            case LOW:
                return availableSizes.get(availableSizeIndexFor300);
            case MEDIUM2:
                return availableSizes.get(availableSizeIndexFor600);
        }

        return null;
    }

    /**
     * Returns the index of the width nearest the target; on a tie the size with the smaller
     * height/width ratio wins. For a target of 640, 640x360 (0.5625) beats 640x480 (0.75).
     */
    private int findClosestSizeIndex(List<Camera.Size> availableSizes, int targetWidth) {
        int closestDistance = Math.abs(availableSizes.get(0).width - targetWidth);
        double ratio = (double) availableSizes.get(0).height / availableSizes.get(0).width;
        int closestIndex = 0;
        for (int i = 1; i < availableSizes.size(); ++i) {
            int distance = Math.abs(availableSizes.get(i).width - targetWidth);
            if (distance < closestDistance) {
                closestDistance = distance;
                ratio = (double) availableSizes.get(i).height / availableSizes.get(i).width;
                closestIndex = i;
            } else if (distance == closestDistance) {
                double curRatio = (double) availableSizes.get(i).height / availableSizes.get(i).width;
                if (curRatio < ratio) {
                    ratio = curRatio;
                    closestIndex = i;
                }
            }
        }

        return closestIndex;
    }

    private boolean onTouchFocus(View v, MotionEvent event) {
        // With no open camera the touch is still consumed.
        if (this.camera == null) {
            return true;
        }

        try {
            // Any focus run in progress is cancelled; continuous video mode is switched to auto so
            // the tapped area is used for the focus run.
            camera.cancelAutoFocus();
            Rect focusRect = calcFocusRect(event.getX(), event.getY());


            Camera.Parameters params = camera.getParameters();
            if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // A single area with weight 1000, the top of the weight range that Camera.Area
            // accepts.
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            focusList.add(focusArea);

            params.setFocusAreas(focusList);
            camera.setParameters(params);
            camera.startPreview();
            // When the focus run completes, onAutoFocusDone schedules the return to continuous
            // focus; any failure in this sequence is ignored.
            camera.autoFocus((boolean success, Camera camera) -> {
                onAutoFocusDone(success, camera);
            });
        } catch (Throwable ignored) {
        }

        return true;
    }

    private void onAutoFocusDone(boolean success, Camera camera) {
        // The result is not used; the reset is reposted so continuous focus returns
        // focusResetDelay ms, 4 s here, after the latest focus run.
        getHandler().removeCallbacks(focusTask);
        getHandler().postDelayed(focusTask, focusResetDelay);
    }

    /**
     * Returns the left or top edge of a box of the given size centred on the coordinate. Near an
     * edge, the box is pushed in so it stays inside ±1000. For example, with a box size of 100,
     * 980 clamps to 900 and -980 to -1000, which the caller then uses as the box's left or top edge.
     */
    private int clampFocusCoordinate(int coordinate, int focusAreaSize) {
        // The test is strict, so with a size of 100 a coordinate of 950 is not clamped and gives
        // 900.
        if (Math.abs(coordinate) + focusAreaSize / 2 > 1000) {
            if (coordinate > 0) {
                return 1000 - focusAreaSize;
            } else {
                return -1000;
            }
        } else {
            return coordinate - focusAreaSize / 2;
        }
    }

    /**
     * Maps a touch point in view pixels to the camera's -1000 to 1000 area space and builds a
     * 100-unit square there. For a 1080-pixel-wide view, x = 540 maps to 0, so the square spans
     * -50 to 50.
     */
    private Rect calcFocusRect(float x, float y) {
        final int FOCUS_AREA_SIZE = 100;

        int currentX = Float.valueOf((x / textureView.getWidth() * 2000) - 1000).intValue();
        int currentY = Float.valueOf((y / textureView.getHeight() * 2000) - 1000).intValue();

        int left = clampFocusCoordinate(currentX, FOCUS_AREA_SIZE);
        int top = clampFocusCoordinate(currentY, FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }
}
