/*
 * Wraps a CameraStreamer in a retained fragment and exposes it to the host through IBroadcast,
 * passing each broadcast call straight to the streamer. The camera type arrives in the arguments
 * set by newInstance and is read in onCreate, where the streamer is built, so every IBroadcast
 * method needs onCreate to have run first. Fragment lifecycle callbacks are forwarded to the
 * streamer. onResume registers this fragment as the streamer's event listener, so init start and
 * completion reach the parent controller while the other events are ignored.
 */
package com.soltania.live.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.soltania.avlib.AudioBitrate;
import com.soltania.avlib.CamType;
import com.soltania.avlib.CameraStreamer;
import com.soltania.avlib.IStreamerEvents;
import com.soltania.avlib.PreviewScaleType;
import com.soltania.avlib.PreviewSize;
import com.soltania.avlib.StreamerState;
import com.soltania.avlib.VideoBitrate;
import com.soltania.live.R;
import com.soltania.live.databinding.FragmentCamStreamingBinding;
import com.soltania.live.interfaces.IBroadcast;

import java.util.List;

public class CamStreamFragment extends BaseFragment
        implements IStreamerEvents, IBroadcast {

    /**
     * Bundle key shared by newInstance, which writes the camera type, and onCreate, which reads it
     * back.
     */
    private static String camTypeKey = "cam_type";

    private FragmentCamStreamingBinding binding;
    private CameraStreamer              streamer;

    public CamStreamFragment() {

    }

    /**
     * Use this rather than the empty constructor: onCreate reads the argument under camTypeKey,
     * and a fragment created without arguments fails there because getArguments returns null.
     */
    public static CamStreamFragment newInstance(CamType camType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(camTypeKey, camType);
        CamStreamFragment fragment = new CamStreamFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void enableAudio(boolean enable) {
        streamer.enableAudio(enable);
    }

    @Override
    public AudioBitrate getAudioBitrate() {
        return streamer.getAudioBitrate();
    }

    @Override
    public List<PreviewSize> getAvailableSizes() {
        return streamer.getAvailablePreviewSizes();
    }

    @Override
    public PreviewSize getCurrentSize() {
        return streamer.getCurrentPreviewSize();
    }

    @Override
    public VideoBitrate getVideoBitrate() {
        return streamer.getVideoBitrate();
    }

    @Override
    public boolean isAudioEnabled() {
        return streamer.isAudioEnabled();
    }

    @Override
    public boolean isFrontCam() {
        return streamer.isFrontCamera();
    }

    @Override
    public boolean isStarted() {
        return streamer.isStarted();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        streamer.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, the fragment object and its streamer survive the activity
        // being recreated on a configuration change, so onCreate and onDestroy are not repeated
        // for a rotation.
        setRetainInstance(true);

        CamType camType = (CamType) getArguments().getSerializable(camTypeKey);
        streamer = new CameraStreamer(camType);
        streamer.enableLogs();
        // The streamer gets the hosting activity and the saved state, which onSaveInstanceState
        // fills through the streamer.
        streamer.onCreate(getActivity(), savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_streaming, container, false);
        binding = FragmentCamStreamingBinding.bind(view);

        // Attaches the streamer's preview to the layout's camera view with CENTER_CROP scaling;
        // this must follow onCreate, where the streamer is built.
        streamer.onCreateView(binding.cameraView, PreviewScaleType.CENTER_CROP);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        streamer.onDestroy();
    }

    @Override
    public void onInitCompleted() {
        // The controller is cleared in onDetach, so a callback that arrives while the fragment is
        // detached is dropped.
        if (getParentController() != null) {
            getParentController().onInitCompleted();
        }
    }

    @Override
    public void onInitStarted() {
        if (getParentController() != null) {
            getParentController().onInitStarted();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        streamer.onPause();
    }

    @Override
    public void onPreviewSizesAvailable(List<PreviewSize> sizes) {

    }

    @Override
    public void onPreviewSizeSelected(PreviewSize size) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing this fragment makes it the streamer's IStreamerEvents listener, which is how
        // onInitStarted and onInitCompleted get called.
        streamer.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        streamer.onSaveInstanceState(outState);
    }

    @Override
    public void onStreamingFpsChanged(int fps) {

    }

    @Override
    public void onStreamStateChanged(StreamerState state) {

    }

    @Override
    public void setAudioBitrate(AudioBitrate bitrate) {
        streamer.setAudioBitrate(bitrate);
    }

    @Override
    public void setRecordFile(String fileName) {
        streamer.setRecordFile(fileName);
    }

    @Override
    public void setServerUrl(String url) {
        streamer.setServerUrl(url);
    }

    @Override
    public void setSize(PreviewSize size) {
        streamer.setPreviewSize(size);
    }

    @Override
    public void setVideoBitrate(VideoBitrate bitrate) {
        streamer.setVideoBitrate(bitrate);
    }

    @Override
    public void startPreparingTimer(int millis) {
    }

    @Override
    public void startStream() {
        streamer.startStreaming();
    }

    @Override
    public void stopStream() {
        streamer.stopStreaming();
    }

    @Override
    public void switchCam() {
        streamer.switchCamera();
    }
}
