/*
 * Drives a ScreenStreamer that captures the device screen and exposes it to the host through
 * IBroadcast; camera switching does nothing. Commands go to ScreenStreamerService as startService
 * intents carrying a CMD extra: attach a Messenger on resume and detach it on pause, start and
 * stop a preparing countdown, and show a floating view when streaming starts. The service reports
 * back through that Messenger to a Handler, created on the main thread, that updates the status
 * text; stream events from the streamer arrive in onStreamStateChanged. A delayed check after each
 * resume asks for the draw-over-other-apps permission on Android M and later.
 */
package com.soltania.live.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltania.avlib.AudioBitrate;
import com.soltania.avlib.IScreenStreamerEvents;
import com.soltania.avlib.PreviewSize;
import com.soltania.avlib.ScreenStreamer;
import com.soltania.avlib.ScreenStreamerEvent;
import com.soltania.avlib.VideoBitrate;
import com.soltania.live.R;
import com.soltania.live.data.ScreenStreamerService;
import com.soltania.live.databinding.FragmentScreenStreamingBinding;
import com.soltania.live.interfaces.IBroadcast;
import com.soltania.live.util.Notifications;

import java.util.List;
import java.util.Locale;

public class ScreenStreamFragment extends BaseFragment
        implements IScreenStreamerEvents, IBroadcast {

    private FragmentScreenStreamingBinding binding;
    /**
     * The current fade on the screen container, kept so a restart or onDestroy can cancel it.
     */
    private ObjectAnimator fadeAnimator;
    private ScreenStreamer             streamer;
    /**
     * Created in onCreate on the main thread; it both receives service messages through messenger
     * and runs the delayed overlay check.
     */
    private Handler handler;
    private Runnable                   overlayPermissionCheck;
    /**
     * The overlay permission dialog while it is shown; onPause dismisses and clears it.
     */
    private Dialog                     overlayDialog;
    /**
     * Wraps handler; registered with the service in onResume and replaced by null in onPause.
     */
    private Messenger messenger;

    public static ScreenStreamFragment newInstance() {
        return new ScreenStreamFragment();
    }

    private void startFadeAnimation() {

        // Cancels any running fade first, so two animators never drive the alpha at once.
        cancelFadeAnimation();

        binding.screenContainer.setBackgroundColor(Color.BLACK);

        // The container, including the black background just set on it, fades from alpha 1.0 to
        // 0.78 over 2600 ms.
        fadeAnimator = ObjectAnimator.ofFloat(binding.screenContainer, View.ALPHA, 1.0f, 0.78f);
        fadeAnimator.setDuration(2600);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.start();
    }

    private void cancelFadeAnimation() {

        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    /**
     * The interval travels as an extra in milliseconds; progress then comes back to handler as
     * ScreenStreamerService messages.
     */
    private void sendPreparingInterval(int millis) {

        // Send a request to the service to display a preparing timer
        Intent intent = new Intent(getActivity(), ScreenStreamerService.class);
        intent.putExtra(ScreenStreamerService.CMD, ScreenStreamerService.CMD_START_PREPARING_TIMER);
        intent.putExtra(ScreenStreamerService.ARG_INTERVAL, millis);
        getActivity().startService(intent);
    }

    private void sendStopPreparingTimer() {
        Log.d("ScreenStreamFragment", "sendStopEventToPreparingTimer");
        // Send a signal to the service to hide the timer if it is displayed
        Intent intent = new Intent(getActivity(), ScreenStreamerService.class);
        intent.putExtra(ScreenStreamerService.CMD, ScreenStreamerService.CMD_STOP);
        getActivity().startService(intent);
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
        return streamer.getSize();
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
        // We do not support the front camera for screen broadcast
        return false;
    }

    @Override
    public boolean isStarted() {
        // isStarted maps to isStreaming and getCurrentSize to getSize, the screen streamer's names
        // for these.
        return streamer.isStreaming();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result delivered to this fragment is handed to the streamer after the
        // default handling.
        streamer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Built once per fragment instance; setRetainInstance keeps it across activity recreation.
        streamer = new ScreenStreamer(ScreenStreamerService.class);
        streamer.onCreate(this);
        streamer.setNotification(Notifications.getNotification(getActivity().getApplicationContext()));

        // noinspection HandlerLeak
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case ScreenStreamerService.MSG_PREPARING_TICK:
                        String format = getActivity().getString(R.string.screen_streaming_message_preparing);
                        // msg.obj is cast to a boxed Long, so the service must send a Long. The
                        // millisecond count is cut to whole seconds, so 4500 becomes 4, and fed
                        // into the preparing string's format.
                        String message = String.format(Locale.getDefault(),
                                                       format,
                                                       (long) msg.obj / 1000L);

                        binding.status.setText(message);
                        break;
                    case ScreenStreamerService.MSG_PREPARING_COMPLETED:
                        binding.status.setText(R.string.screen_streaming_message_in_progress);
                        break;
                }
            }
        };

        overlayPermissionCheck = () -> {
            // Asks only when the overlay permission is missing on API 23 or later; earlier
            // versions have no such runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.canDrawOverlays(getActivity())) {

                // The dialog cannot be closed with back or an outside touch, so the user must open
                // settings; onPause dismisses it.
                overlayDialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                                                                    .setMessage(R.string.permission_overlay)
                                                                    .setPositiveButton(R.string.permission_open_settings,
                                                                                       (dialog, which) -> {

                                                                               try {
                                                                                       Intent intent = new Intent(
                                                                                               Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                                                               Uri.parse("package:" +
                                                                                                         getActivity().getPackageName()));
                                                                                       // Started through the activity, so any result goes
                                                                                       // to the activity rather than to this fragment's
                                                                                       // onActivityResult; a failure to open settings is
                                                                                       // only printed.
                                                                                       getActivity().startActivityForResult(
                                                                                               intent,
                                                                                               1231);
                                                                                    } catch (Throwable e) {
                                                                                            e.printStackTrace();
                                                                                    }
                                                                                })
                                                                    .show();

                overlayDialog.setCanceledOnTouchOutside(false);
            }
        };

        messenger = new Messenger(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_screen_streaming, container, false);
        binding = FragmentScreenStreamingBinding.bind(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        streamer.onDestroy();

        cancelFadeAnimation();
    }

    @Override
    public void onInited(boolean success) {

        // Sets a fixed video bitrate whatever success says, then tells the controller that init
        // completed.
        streamer.setVideoBitrate(VideoBitrate.B2048K);

        if (getParentController() != null) {
            getParentController().onInitCompleted();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        registerMessenger(null);
        streamer.onPause();

        // Removing the pending check keeps the dialog from appearing after pause; a dialog already
        // shown is dismissed, and onResume schedules a new check.
        handler.removeCallbacks(overlayPermissionCheck);
        if (overlayDialog != null) {
            overlayDialog.dismiss();
            overlayDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerMessenger(messenger);
        streamer.onResume(this);

        // The check runs 700 ms after each resume, unless onPause removes it first.
        handler.postDelayed(overlayPermissionCheck, 700);
    }

    @Override
    public void onStreamStateChanged(ScreenStreamerEvent event) {
        Log.d("ScreenStreamFragment", "onStreamStateChanged: " + event.toString());
        handleStreamEvent(event);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startFadeAnimation();
    }

    @Override
    public void setAudioBitrate(AudioBitrate bitrate) {
        streamer.setAudioBitrate(bitrate);
    }

    @Override
    public void setRecordFile(String recordPath) {
        streamer.setRecordFile(recordPath);
    }

    @Override
    public void setServerUrl(String url) {
        streamer.setServerUrl(url);
    }

    @Override
    public void setSize(PreviewSize size) {
        streamer.setSize(size);
    }

    @Override
    public void setVideoBitrate(VideoBitrate bitrate) {
        streamer.setVideoBitrate(bitrate);
    }

    @Override
    public void startPreparingTimer(int millis) {
        sendPreparingInterval(millis);
    }

    @Override
    public void startStream() {

        // The streamer is put into preparing mode with the localized preparing text before it
        // starts; the status line is then cleared and shown so the service ticks can fill it.
        streamer.setPreparing(true,
                              getActivity().getString(R.string.preparing));
        streamer.startStream();
        binding.status.setText("");
        binding.status.setVisibility(View.VISIBLE);

        Intent intent = new Intent(getActivity(), ScreenStreamerService.class);
        // Asks the service to show its floating view for the running stream.
        intent.putExtra(ScreenStreamerService.CMD, ScreenStreamerService.CMD_SHOW_FLOATING_VIEW);
        getActivity().startService(intent);
    }

    @Override
    public void stopStream() {
        binding.status.setText("");
        binding.status.setVisibility(View.INVISIBLE);
        streamer.stopStream();
    }

    @Override
    public void switchCam() {
        // We do not support the front camera for screen broadcast
    }

    private void handleStreamEvent(ScreenStreamerEvent event) {

        switch (event) {
            case STREAM_STARTED:
                // invalidateAll makes the data binding re-evaluate all its expressions.
                binding.invalidateAll();
                break;

            case ERROR_SERVER:
            // Stopped and server-error events set the stopped text and then share the connection
            // error's handling, so a connection error keeps whatever status text was shown.
            case STREAM_STOPPED:
                binding.status.setText(R.string.screen_streaming_stopped);
                // falls through
            case ERROR_CONNECTION:
                sendStopPreparingTimer();
                binding.invalidateAll();
                break;

            case ERROR_PERMISSIONS:
                // Permission errors also tell the controller that preparing failed, and leave the
                // binding untouched.
                sendStopPreparingTimer();

                if (getParentController() != null) {
                    getParentController().onErrorPreparingStream();
                }
                break;

            case ERROR_DISPLAY_NOT_FOUND: {
                // Only the countdown is stopped here; events not listed in this switch are
                // ignored.
                sendStopPreparingTimer();
            }
            break;
        }
    }

    private void registerMessenger(Messenger messenger) {
        Log.d("ScreenStreamFragment", "sendStopEventToPreparingTimer");
        // Hand the service the messenger that receives status updates (null to detach)
        Intent intent = new Intent(getActivity(), ScreenStreamerService.class);
        intent.putExtra(ScreenStreamerService.CMD, ScreenStreamerService.CMD_ATTACH_HANDLER);
        // A Messenger is Parcelable, so it can ride in the intent and let the service send
        // messages straight back to handler.
        intent.putExtra(ScreenStreamerService.ARG_MESSENGER, messenger);
        getActivity().startService(intent);
    }
}
