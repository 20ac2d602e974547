/*
 * Hosts the live-streaming screen: it asks for camera, microphone, account and storage
 * permissions, then shows a camera or screen-capture fragment as the active IBroadcast and wires
 * the controls to a YoutubeProvider. Starting a stream flows from the start button to the
 * provider, whose listener callbacks feed the RTMP url and a temp record file to the broadcast and
 * drive updateUiState. That method maps the provider's BroadcastState onto view visibility, the
 * drawer lock, chat subscription and the live timer. The handler, start time and stop-button
 * runnables are shared state between the lifecycle callbacks and the provider callbacks.
 * youtubeProvider and broadcast exist only after onPermissionsReady has run.
 */
package com.soltania.live.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.soltania.avlib.AudioBitrate;
import com.soltania.avlib.CamType;
import com.soltania.avlib.PreviewSize;
import com.soltania.avlib.VideoBitrate;
import com.soltania.live.R;
import com.soltania.live.component.BottomSheetView;
import com.soltania.live.component.SimplePickerPopup;
import com.soltania.live.data.Analytics;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.RecordManager;
import com.soltania.live.data.Settings;
import com.soltania.live.data.StreamSource;
import com.soltania.live.data.provider.BroadcastState;
import com.soltania.live.data.provider.ServiceError;
import com.soltania.live.data.provider.youtube.YoutubeProvider;
import com.soltania.live.data.provider.youtube.model.LiveMessage;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.databinding.ActivityStreamingBinding;
import com.soltania.live.fragment.BaseFragment;
import com.soltania.live.fragment.CamStreamFragment;
import com.soltania.live.fragment.LiveChatFragment;
import com.soltania.live.fragment.PermissionHelpFragment;
import com.soltania.live.fragment.ScreenStreamFragment;
import com.soltania.live.interfaces.IActivityController;
import com.soltania.live.interfaces.IActivityProviders;
import com.soltania.live.interfaces.IBroadcast;
import com.soltania.live.interfaces.LiveChatListener;
import com.soltania.live.interfaces.ProviderListener;
import com.soltania.live.interfaces.YoutubeOperationListener;
import com.soltania.live.util.CollectionUtil;
import com.soltania.live.util.ShareUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import static com.soltania.live.Constants.TIME_BROADCAST_INTERVAL;
import static com.soltania.live.Constants.TIME_PREPARING;
import static com.soltania.live.data.StreamSource.FRONT_CAM;
import static com.soltania.live.data.StreamSource.REAR_CAM;
import static com.soltania.live.data.StreamSource.SCREEN;
import static com.soltania.live.data.provider.BroadcastState.CREATING;
import static com.soltania.live.data.provider.BroadcastState.DEFAULT;
import static com.soltania.live.data.provider.BroadcastState.STREAMING;
import static com.soltania.live.data.provider.BroadcastState.TESTING;
import static com.soltania.live.util.TLogger.LOG;

public class StreamActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
                                                                 IActivityController,
                                                                 LiveChatListener,
                                                                 IActivityProviders {

  private final static int RC_CAMERA_AND_ACCOUNT = 668;
  /**
   * Minimum gap in milliseconds between two accepted source switches in switchSource; faster taps
   * are dropped.
   */
  private static long sourceSwitchDelay = 700L;
  private ActivityStreamingBinding binding;
  private RecordManager recordManager;
  private YoutubeProvider youtubeProvider;
  private StreamSource source;
  private IBroadcast broadcast;
  /**
   * Time of the last switch tap that passed the debounce check in switchSource.
   */
  private long lastSourceChangeTime;
  /**
   * Built in setupControls; used both for the delayed auto-hide and for cancelling it in onPause.
   */
  private Runnable hideStopButtonsRunnable;
  private Handler handler;
  private Dialog progressDialog;
  /**
   * Self-rescheduling tick that redraws the elapsed live time; created in setupControls and
   * started or stopped only through updateTimer and onPause.
   */
  private Runnable liveTimeUpdater;
  /**
   * Stream start time in epoch milliseconds, taken from PREF_START_TIME in onStreamSuccess so a
   * recreated activity keeps counting from the first start.
   */
  private long startTimeMillis;
  /**
   * Last text shown by liveTimeUpdater; reported as the duration in trackStopStream and stays null
   * if the timer never ticked.
   */
  private String liveTimeText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_streaming);

    // The first-start timestamp is written only once; later launches find a non-zero value and
    // keep it.
    if (Prefs.getLong("PREF_START_APP_TIME", 0L) == 0L) {
      Prefs.save("PREF_START_APP_TIME", System.currentTimeMillis());
    }
    recordManager = new RecordManager(this);
    // The handler must exist before any runnable is posted or removed, including in onPause and
    // onResume.
    handler = new Handler();
    resetInitialViews();

    // The last chosen source is restored from its stored ordinal, which switchSource writes; -1 is
    // the value used when nothing was stored yet.
    source = StreamSource.fromInt(Prefs.getInt("PREF_STREAM_SOURCE", -1));
    // Controls and youtubeProvider are only built once permissions are present, so until then the
    // provider stays null and the null checks in onBackPressed, onResume and onDestroy apply.
    checkPermissions();

    Analytics.trackEvent(Analytics.ACTION_APP_START,
                         new String[] { "u_session", "loc" },
                         new String[] { Prefs.getString("PREF_DEVICE_ID", ""), Locale.getDefault().getISO3Language() });
  }

  /**
   * Through the annotation, EasyPermissions calls this method again once all permissions under
   * RC_CAMERA_AND_ACCOUNT are granted.
   */
  @SuppressLint("NewApi")
  @AfterPermissionGranted(RC_CAMERA_AND_ACCOUNT)
  protected void checkPermissions() {
    // Below API 23 permissions are granted at install time, so the UI is set up at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (EasyPermissions
              .hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                              Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        onPermissionsReady();
      } else {
        // A black background sits behind the help fragment; onPermissionsReady switches it back to
        // transparent.
        binding.root.setBackgroundColor(Color.BLACK);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, PermissionHelpFragment.newInstance())
                .commitAllowingStateLoss();
      }
    } else {
      onPermissionsReady();
    }
  }

  @Override
  public YoutubeProvider getYoutubeProvider() {
    return youtubeProvider;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards every result to the provider, which handles its own account picker and auth request
    // codes.
    youtubeProvider.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Back closes overlays in order: the expanded settings sheet first, then the chat drawer,
    // before any decision about leaving.
    if (isSettingsExpanded()) {
      binding.settingsSheet.collapse(true);
      return;
    }

    if (isChatOpen()) {
      closeChatDrawer();
      return;
    }

    // Permissions were never granted, so there is no stream to protect and the activity may close.
    if (youtubeProvider == null) {
      super.onBackPressed();
      return;
    }

    // A screen stream puts the provider in background mode, so leaving the activity is allowed
    // while it keeps streaming.
    if (youtubeProvider.isBackgroundMode() && youtubeProvider.getState() == STREAMING) {
      super.onBackPressed();
      return;
    }

    // Leaving is allowed only when nothing is sent and the provider is idle or failed; in any
    // other state the user is told to stop first and the stop buttons slide in.
    if (!broadcast.isStarted() && (youtubeProvider.getState() == DEFAULT ||
                                           youtubeProvider.getState() == BroadcastState.ERROR)) {
      super.onBackPressed();
    } else {
      Toast toast = Toast.makeText(this, R.string.alert_stop_stream, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      if (binding.liveBottomContainer.stopContainer.getVisibility() != View.VISIBLE) {
        showStopButtons();
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The chat drawer width follows orientation, read from separate portrait and landscape
    // dimensions.
    int width = getResources().getDimensionPixelOffset(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                                                               R.dimen.chat_menu_width_port : R
                                                               .dimen.chat_menu_width_land);
    binding.drawerContainer.getLayoutParams().width = width;
  }

  @Override
  public void onErrorPreparingStream() {
    Analytics.trackEvent(Analytics.ACTION_YOUTUBE_STREAM_FAIL, "cause", "onErrorPreparingStream");
    // A preparation failure is treated like a stop without saving, so the temp recording is
    // deleted.
    endStream(false);
  }

  @Override
  public void onInitCompleted() {
    binding.settingsButton.setVisibility(View.VISIBLE);
    binding.sourcesContainer.getRoot().setVisibility(View.VISIBLE);
    binding.broadcastName.setVisibility(View.VISIBLE);
    updateSettingsViews();

    // Syncs controls with a stream that may already be running, for example one the provider
    // restored.
    updateUiState(broadcast.isStarted(), youtubeProvider.getState());
  }

  @Override
  public void onInitStarted() {
    resetInitialViews();
  }

  @Override
  public void onNewMessages(List<LiveMessage> messages) {
    // The new-message badge is shown only while the drawer is closed and at least one message in
    // the batch is not the user's own; an empty list shows no badge.
    if (!isChatOpen()) {
      boolean newMessage = false;
      for (LiveMessage message : messages) {
        if (!message.isMy()) {
          newMessage = true;

          break;
        }
      }

      if (newMessage) {
        setNewMessageVisible(true);
      }
    }

    // Messages are always passed on, whether or not the drawer is open.
    forwardMessages(messages);
  }

  private void forwardMessages(List<LiveMessage> messages) {
    // The chat fragment is looked up each time, so messages are dropped silently when it is not
    // attached.
    LiveChatFragment fragment = (LiveChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
    if (fragment != null) {
      fragment.onMessages(messages);
    }
  }

  /**
   * The provider saves a live screen stream here, so that the next StreamActivity restores it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (youtubeProvider != null) {
      youtubeProvider.destroy();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the auto-hide and the live timer while hidden; onResume restarts the timer from the
    // provider state.
    handler.removeCallbacks(hideStopButtonsRunnable);
    handler.removeCallbacks(liveTimeUpdater);
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    new AlertDialog.Builder(this).setMessage(R.string.alert_permissions_denied_message)
            .setCancelable(false)
            .setPositiveButton(R.string.cancel, null)
            .show();
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {

  }

  @Override
  public void onRequestPermissions() {
    String[] perms = new String[] { Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.GET_ACCOUNTS,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
    EasyPermissions.requestPermissions(this, getString(R.string.alert_permissions), RC_CAMERA_AND_ACCOUNT, perms);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The state can be null before the provider finishes initialising, and updateTimer only posts
    // for STREAMING.
    if (youtubeProvider != null && youtubeProvider.getState() != null) {
      updateTimer(youtubeProvider.getState());
    }

    // Any stop buttons left open are slid away when the activity comes back.
    hideStopButtons();
  }

  private void stopBroadcast(boolean saveVideo) {
    trackStopStream(saveVideo);
    // Clearing the name field lets the next stream start with the default name unless the user
    // types a new one.
    binding.broadcastName.setText("");
    endStream(saveVideo);
  }

  private void endStream(boolean saveVideo) {
    // The dialog stays up until deleteStream reports back, on success or on error.
    showProgress(getString(R.string.canceling_stream));

    if (broadcast.isStarted()) {
      broadcast.stopStream();
    }

    binding.liveTime.setText("");
    // Zero marks no stream running, so the next onStreamSuccess stores a fresh start time.
    Prefs.save("PREF_START_TIME", 0L);

    resetChatFragment();

    // The UI below is reset right after this call, without waiting for the deletion to finish.
    youtubeProvider.deleteStream(new YoutubeOperationListener() {
      @Override
      public void onCompleted() {
        dismissProgress();
      }

      @Override
      public void onError(ServiceError error) {
        dismissProgress();
      }
    });
    updateUiState(false, youtubeProvider.getState());

    // With saveVideo the recording is copied to the gallery and a toast shows the path if one came
    // back; otherwise temp files are removed.
    if (saveVideo) {
      String path = recordManager.saveCurrentFileToGallery();
      if (path != null) {
        Toast.makeText(this,
                       String.format(Locale.getDefault(),
                                     getString(R.string.saved_to_gallery),
                                     path),
                       Toast.LENGTH_SHORT).show();
      }
    } else {
      recordManager.clearTempFiles();
    }
  }

  private void openChatDrawer() {
    // Drawer errors are logged and swallowed so a tap on chat never crashes the screen.
    try {
      binding.drawerLayout.openDrawer(Gravity.START);
    } catch (Throwable e) {
      LOG(e);
    }
  }

  private void resetChatFragment() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
    if (fragment != null) {
      ((LiveChatFragment) fragment).resetChat();
    }
  }

  // ****************************************************************************
  // PRIVATE METHODS
  // ****************************************************************************
  private void showStopButtons() {
    LinearLayout container = binding.liveBottomContainer.stopContainer;
    // Slides the container up from its own measured height to Y 0; it is made visible when the
    // animation starts so it does not show before moving.
    ObjectAnimator animator = ObjectAnimator.ofFloat(container, View.Y, container.getMeasuredHeight(), 0);
    animator.setDuration(300);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        binding.liveBottomContainer.stopContainer.setVisibility(View.VISIBLE);
      }
    });
    animator.start();
    // The stop buttons hide themselves 3 s after the latest tap. onPause removes this callback so
    // it cannot fire while the activity is hidden.
    handler.removeCallbacks(hideStopButtonsRunnable);
    handler.postDelayed(hideStopButtonsRunnable, 3000);
  }

  /**
   * Returns false when the drawer query throws, which lets onBackPressed and onNewMessages treat
   * chat as closed.
   */
  private boolean isChatOpen() {
    try {
      return binding.drawerLayout.isDrawerOpen(Gravity.START);
    } catch (Throwable e) {
      LOG(e);
      return false;
    }
  }

  // ****************************************************************************
  // INITIALIZATION
  // ****************************************************************************
  private void onPermissionsReady() {
    // Undoes the black background set while the permission help fragment was shown.
    binding.root.setBackgroundColor(Color.TRANSPARENT);
    // Must run before showSourceFragment so that youtubeProvider exists and background mode is set
    // for the initial source.
    setupControls();

    updateSourceIcons(source);
    showSourceFragment(source);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Prefs.getBoolean("PREF_FIRST_LAUNCH", true);
    }
    // Clears the first-launch flag once permissions have been granted on any launch.
    Prefs.save("PREF_FIRST_LAUNCH", false);
  }

  private void setupControls() {
    // The provider listener is the path from the streaming backend back into the UI; each callback
    // re-reads the provider state before updating views.
    youtubeProvider = new YoutubeProvider(this, new ProviderListener() {

      @Override
      public void onError(ServiceError error) {
        handleServiceError(error);
      }

      @Override
      public void onStartBroadcasting(String url) {
        updateUiState(true, youtubeProvider.getState());
        // The server url and a temp record file named after the broadcast are set on the broadcast
        // before startStream, which needs both.
        broadcast.setServerUrl(url);
        broadcast.setRecordFile(recordManager.createTempRecordFile(youtubeProvider.getBroadcastName()));
        broadcast.startStream();
      }

      @Override
      public void onStartCreatingStream() {
        updateUiState(true, youtubeProvider.getState());
      }

      @Override
      public void onStreamSuccess(StreamInfo info) {
        // A saved start time is reused, so after recreation the live timer continues instead of
        // restarting at zero.
        long startTime = Prefs.getLong("PREF_START_TIME", 0L);
        if (startTime == 0) {
          startTime = System.currentTimeMillis();
          Prefs.save("PREF_START_TIME", startTime);
        }

        startTimeMillis = startTime;

        updateUiState(true, youtubeProvider.getState());
        // Private streams are reported with the fixed id "PRIVATE" instead of the real broadcast
        // id.
        String publicStreamId = Prefs.getBoolean("PREF_IS_PUBLIC_STREAM", true) ? info.getBroadcastId() : "PRIVATE";
        Analytics.trackEvent(Analytics.ACTION_PUBLIC_STREAM, new String[] {
                "name",
                "u_session",
                "public_stream_id" },
                             new String[] {
                                     youtubeProvider.getBroadcastName() == null ? "Live stream" : youtubeProvider.getBroadcastName(),
                                     Prefs.getString("PREF_DEVICE_ID", ""),
                                     publicStreamId });
        LOG("stream url: " + youtubeProvider.getStreamPreviewUrl());
      }
    });

    hideStopButtonsRunnable = this::hideStopButtons;
    // Example: 125 000 ms elapsed gives seconds 125 % 60 = 5 and minutes 2, formatted as "2:05";
    // minutes are taken modulo 60.
    liveTimeUpdater = () -> {
      long passedTime = System.currentTimeMillis() - startTimeMillis;
      int seconds = (int) (passedTime / 1000) % 60;
      int minutes = (int) ((passedTime / (1000 * 60)) % 60);
      liveTimeText = String.format(Locale.getDefault(), seconds < 10 ? "%d:0%d" : "%d:%d", minutes, seconds);
      binding.liveTime.setText(liveTimeText);
      // Removing before posting keeps at most one pending tick, even if updateTimer also posted
      // one.
      handler.removeCallbacks(liveTimeUpdater);
      handler.postDelayed(liveTimeUpdater, TIME_BROADCAST_INTERVAL);
    };

    // The factory builds the views the preparing message switches between; both share a
    // single-line white text style.
    binding.preparingMessage.setFactory(() -> {
      TextView textView = new TextView(StreamActivity.this);
      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_regular));
      textView.setLines(1);
      textView.setTextColor(Color.WHITE);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_preparing_hints_text_size));
      return textView;
    });
    binding.preparingMessage.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
    binding.preparingMessage.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
    // setCurrentText sets the first hint without running the slide animations.
    binding.preparingMessage.setCurrentText(getResources().getString(R.string.alert_creating_youtube_stream2));

    binding.sourcesContainer.startContainer.setOnClickListener(view -> {
      String broadcastName = binding.broadcastName.getText().toString();
      // An empty name falls back to the generic live-stream title.
      if (TextUtils.isEmpty(broadcastName)) {
        broadcastName = getString(R.string.live_stream);
      }

      youtubeProvider.setBroadcastName(broadcastName);
      youtubeProvider.startBroadcasting(this);
      Analytics.trackEvent(Analytics.ACTION_CLICK_START_STREAM);
    });

    // The same button closes an open chat, otherwise it reveals the stop and save buttons.
    binding.liveBottomContainer.stop.setOnClickListener(v -> {
      if (isChatOpen()) {
        closeChatDrawer();
      } else {
        showStopButtons();
      }
    });

    binding.liveBottomContainer.stopStreamButton.setOnClickListener(v -> stopBroadcast(false));

    binding.liveBottomContainer.stopStreamSave.setOnClickListener(v -> stopBroadcast(true));

    binding.sourcesContainer.frontal.setOnClickListener(v -> switchSource(FRONT_CAM));

    binding.sourcesContainer.back.setOnClickListener(v -> switchSource(REAR_CAM));

    binding.sourcesContainer.screen.setOnClickListener(v -> switchSource(SCREEN));

    binding.sourcesContainer.screenStreamContainer.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);

    binding.settings.supportHelpContainer.setOnClickListener(v -> {
      startActivity(new Intent(this, SupportActivity.class));
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    });

    binding.settings.enableHelpContainer.setOnClickListener(v -> {
      startActivity(new Intent(this, HelpBroadcastActivity.class));
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      Analytics.trackEvent(Analytics.ACTION_HELP_OPENED);
    });

    binding.settings.previewSize.setOnClickListener(v -> {
      PreviewSize current = broadcast.getCurrentSize();
      List<String> sizes = Settings.formatSizes(this, broadcast.getAvailableSizes());
      // The current size's index preselects the picker row; indexOf gives -1 when the current size
      // is not in the list.
      new SimplePickerPopup(this).show(binding.settings.previewSize,
                                       sizes,
                                       broadcast.getAvailableSizes().indexOf(current),
                                       (items, index) -> {
                                         PreviewSize selected = broadcast.getAvailableSizes().get(index);
                                         broadcast.setSize(selected);
                                         binding.settings.previewSizeView.setText(Settings.formatPreviewText(this, selected));
                                       });
    });

    binding.settings.videoBitrate.setOnClickListener(v -> {
      List<VideoBitrate> bitrates = Settings.getVideoBitrates();
      // The value list is read once per tap and reused in the callback, so the chosen index maps
      // back into that same list.
      int currentIndex = bitrates.indexOf(broadcast.getVideoBitrate());
      new SimplePickerPopup(this).show(binding.settings.videoBitrate,
                                       CollectionUtil.convertToList(bitrates, VideoBitrate::toString),
                                       currentIndex,
                                       (items, index) -> {
                                         broadcast.setVideoBitrate(bitrates.get(index));
                                         binding.settings.videoBitrateView.setText(bitrates.get(index).toString());
                                       });
    });

    binding.settings.audioBitrate.setOnClickListener(v -> {
      List<AudioBitrate> bitrates = Settings.getAudioBitrates();
      int currentIndex = bitrates.indexOf(broadcast.getAudioBitrate());
      new SimplePickerPopup(this).show(binding.settings.audioBitrate,
                                       CollectionUtil.convertToList(bitrates, AudioBitrate::toString),
                                       currentIndex,
                                       (items, index) -> {
                                         broadcast.setAudioBitrate(bitrates.get(index));
                                         binding.settings.audioBitrateView.setText(bitrates.get(index).toString());
                                       });
    });

    // Three toggles only persist preferences for later streams; the audio toggle below acts on the
    // live broadcast at once.
    binding.settings.saveVideo.setStateChangeListener(enabled -> Prefs.save("PREFS_SAVE_VIDEO", enabled));

    binding.settings.latency.setStateChangeListener(enabled -> Prefs.save("PREFS_LOW_LATENCY", enabled));

    binding.settings.privacy.setStateChangeListener(publicly -> Prefs.save("PREF_IS_PUBLIC_STREAM", publicly));

    binding.settings.audio.setStateChangeListener(enabled -> broadcast.enableAudio(enabled));

    // After an account change the callback writes the chosen name into the settings row.
    binding.settings.account.setOnClickListener(v -> youtubeProvider.changeAccount(accountName -> binding.settings.accountView.setText(accountName)));

    binding.settings.close.setOnClickListener(v -> {
      binding.settingsSheet.collapse(true);
    });

    binding.settingsButton.setOnClickListener(v -> {
      binding.settingsSheet.expand(true);
      Analytics.trackEvent(Analytics.ACTION_SETTINGS_OPENED);
    });

    binding.liveBottomContainer.share.setOnClickListener(v -> {
      ShareUtil.shareText(this, youtubeProvider.getStreamPreviewUrl());
      Analytics.trackEvent(Analytics.ACTION_CLICK_SHARE_STREAM);
    });

    // Starts at 0 to match the closed drawer; onDrawerSlide raises it as the drawer opens.
    binding.liveBottomContainer.chatSel.setAlpha(0.0f);
    binding.drawerLayout.setScrimColor(Color.TRANSPARENT);
    binding.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerOpened(View drawerView) {
        setNewMessageVisible(false);
      }

      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        // slideOffset runs from 0 closed to 1 open; cancel and share fade out as chat fades in,
        // and at exactly 1 the stop and share buttons become invisible.
        binding.liveBottomContainer.cancelContainer.setAlpha(1 - slideOffset);
        binding.liveBottomContainer.stop.setVisibility(slideOffset == 1 ? View.INVISIBLE : View.VISIBLE);

        binding.liveBottomContainer.shareContainer.setAlpha(1 - slideOffset);
        binding.liveBottomContainer.share.setVisibility(slideOffset == 1 ? View.INVISIBLE : View.VISIBLE);

        binding.drawerContainer.setAlpha(slideOffset);
        binding.liveBottomContainer.chatSel.setAlpha(slideOffset);
      }
    });

    binding.liveBottomContainer.chat.setOnClickListener(v -> {
      if (isChatOpen()) {
        closeChatDrawer();
      } else {
        openChatDrawer();
      }
      Analytics.trackEvent(Analytics.ACTION_CLICK_OPEN_CHAT);
    });

    // Hides the source and settings controls until the provider reports onInitCompleted.
    resetInitialViews();
  }

  private void resetInitialViews() {
    binding.settingsButton.setVisibility(View.INVISIBLE);
    binding.sourcesContainer.getRoot().setVisibility(View.INVISIBLE);
    binding.preparingContainer.setVisibility(View.GONE);
    binding.broadcastName.setVisibility(View.GONE);
  }

  private void closeChatDrawer() {
    try {
      binding.drawerLayout.closeDrawer(Gravity.START);
    } catch (Throwable e) {
      LOG(e);
    }
  }

  private boolean isSettingsExpanded() {
    return binding.settingsSheet.getState() == BottomSheetView.STATE.EXPANDED;
  }

  private void switchSource(StreamSource newSource) {
    long time = System.currentTimeMillis();
    // Debounce: with the last accepted tap at 1000 ms, a tap at 1500 ms is dropped (500 < 700) and
    // one at 1800 ms is accepted. The time is stored before the null and same-source checks below.
    if (time - lastSourceChangeTime < sourceSwitchDelay) {
      return;
    } else {
      lastSourceChangeTime = time;
    }

    // No broadcast fragment yet, so there is nothing to switch.
    if (broadcast == null) {
      return;
    }

    if (newSource == source) {
      return;
    }

    // The ordinal is stored so onCreate can restore this source on the next launch.
    Prefs.save("PREF_STREAM_SOURCE", newSource.ordinal());
    source = newSource;
    updateSourceIcons(source);
    showSourceFragment(source);
    Analytics.trackEvent(Analytics.ACTION_CLICK_SWITCH_SOURCE, "source", source.toString());
  }

  /**
   * Fills the settings sheet from the broadcast's live values and from stored preferences; the
   * defaults here must match those used by onStreamSuccess and by the toggles.
   */
  private void updateSettingsViews() {
    binding.settings.previewSizeView.setText(Settings.formatPreviewText(this, broadcast.getCurrentSize()));
    binding.settings.videoBitrateView.setText(broadcast.getVideoBitrate().toString());
    binding.settings.audioBitrateView.setText(broadcast.getAudioBitrate().toString());
    binding.settings.audio.setChecked(broadcast.isAudioEnabled());
    binding.settings.privacy.setChecked(Prefs.getBoolean("PREF_IS_PUBLIC_STREAM", true));
    binding.settings.latency.setChecked(Prefs.getBoolean("PREFS_LOW_LATENCY", true));
    binding.settings.saveVideo.setChecked(Prefs.getBoolean("PREFS_SAVE_VIDEO", true));

    String account = youtubeProvider.getSelectedAccount();
    binding.settings.accountView.setText(TextUtils.isEmpty(account) ? getString(R.string.tap_to_select) : account);
  }

  private void hideStopButtons() {
    LinearLayout container = binding.liveBottomContainer.stopContainer;
    // Reverse of showStopButtons: slides down to its measured height and becomes invisible only
    // when the animation ends.
    ObjectAnimator animator = ObjectAnimator.ofFloat(container, View.Y, 0, container.getMeasuredHeight());
    animator.setDuration(300);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        binding.liveBottomContainer.stopContainer.setVisibility(View.INVISIBLE);
      }
    });
    animator.start();
    // Restores the stop button so the next reveal shows it.
    binding.liveBottomContainer.stopStreamButton.setVisibility(View.VISIBLE);
  }

  private void setNewMessageVisible(boolean visible) {
    binding.liveBottomContainer.newMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * close progress window
   */
  private void dismissProgress() {
    try {
      progressDialog.dismiss();
    } catch (Exception e) {
      LOG(e);
    }
  }

  /**
   * show progress window
   */
  private void showProgress(String message) {
    // The dialog is kept in a field so dismissProgress can close it from the deleteStream
    // callback.
    progressDialog = ProgressDialog.show(this, "", message);
  }

  // ****************************************************************************
  // BINDING METHODS
  // ****************************************************************************
  private void showSourceFragment(final StreamSource source) {
    BaseFragment fragment;
    // This local shadows the field; the field is replaced only after the fragment transaction is
    // committed.
    IBroadcast broadcast;

    // A screen fragment already in place is kept as is.
    if (source == SCREEN) {
      if (this.broadcast instanceof ScreenStreamFragment) {
        return;
      }
      ScreenStreamFragment fr = ScreenStreamFragment.newInstance();
      fragment = fr;
      broadcast = fr;
    } else {
      // Moving between the two cameras reuses the existing camera fragment and flips it;
      // switchSource never passes the current source, so this always swaps cameras. The preview
      // size label is refreshed afterwards.
      if (this.broadcast instanceof CamStreamFragment) {
        this.broadcast.switchCam();
        binding.settings.previewSizeView.setText(Settings.formatPreviewText(this, this.broadcast.getCurrentSize()));
        return;
      }
      CamStreamFragment fr = CamStreamFragment.newInstance(source == FRONT_CAM ? CamType.FRONT : CamType.MAIN);
      fragment = fr;
      broadcast = fr;
    }

    // Screen capture runs in background mode, which onBackPressed checks before letting the
    // activity close mid-stream.
    if (youtubeProvider != null) {
      youtubeProvider.setBackgroundMode(source == SCREEN);
    }
    // commitAllowingStateLoss lets the swap happen even after the state has been saved.
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    this.broadcast = broadcast;
  }

  @SuppressLint("NewApi")
  private void updateSourceIcons(StreamSource selected) {
    // All three icons are reset to their plain form, then only the selected one gets the
    // highlighted drawable.
    binding.sourcesContainer.screen.setImageResource(R.drawable.ic_screen_vector);
    binding.sourcesContainer.back.setImageResource(R.drawable.ic_back_cam_vector);
    binding.sourcesContainer.frontal.setImageResource(R.drawable.ic_frontal_cam_vector);
    switch (selected) {
      case SCREEN:
        binding.sourcesContainer.screen.setImageResource(R.drawable.ic_screen_sel_vector);
        break;
      case FRONT_CAM:
        binding.sourcesContainer.frontal.setImageResource(R.drawable.ic_frontal_cam_sel_vector);
        break;
      case REAR_CAM:
        binding.sourcesContainer.back.setImageResource(R.drawable.ic_back_cam_sel_vector);
        break;
    }
  }

  private void handleServiceError(ServiceError error) {
    String message = getString(R.string.error_stream_creating);
    // Cases not listed keep the generic stream-creating message set above.
    switch (error) {
      case ACCOUNT_BLOCKED:
        message = getString(R.string.error_stream_user_blocked);
        break;
      case CONNECTION_ERROR:
        message = getString(R.string.error_connection);
        break;
      case YOUTUBE_CREATE_STREAM_ERROR:
        message = getString(R.string.error_stream_creating);
        break;
      // A missing grant hands the provider's auth intent to requestAuth and returns, leaving the
      // stream state untouched.
      case YOUTUBE_NEED_PERMISSIONS:
        youtubeProvider.requestAuth(error.getAuthIntent());
        return;
      case YOUTUBE_NO_PERMISSIONS_TOO_MANY_STREAMS:
        message = getString(R.string.error_no_permissions);
        break;
      case GOOGLE_ACCOUNT_ERROR:
        message = getString(R.string.error_google_account);
        break;
      // The verification alert resets the UI only when the user answers the dialog.
      case ACCOUNT_NOT_VERIFIED:
        youtubeProvider.showAccountVerificationAlert((dialog, which) -> updateUiState(false, youtubeProvider.getState()));
        return;
    }

    // All remaining errors stop any running stream, clear the saved start time, tell the user and
    // return the UI to idle.
    if (broadcast.isStarted()) {
      broadcast.stopStream();
    }

    Prefs.save("PREF_START_TIME", 0L);

    showToast(message);
    updateUiState(false, youtubeProvider.getState());
    Analytics.trackEvent(Analytics.ACTION_YOUTUBE_STREAM_FAIL, "cause", message);
  }

  /**
   * show short lived message
   */
  private void showToast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  private void trackStopStream(boolean saveVideo) {
    boolean isCam = source == FRONT_CAM || source == REAR_CAM;

    String cam = "NONE";
    String size = "NONE";

    // Each lookup has its own try so a failure leaves only that field as "NONE"; a screen source
    // is reported as "screen" without asking the broadcast.
    try {
      cam = !isCam ? "screen" : broadcast.isFrontCam() ? "FRONT" : "REAR";
    } catch (Exception e) {
      LOG(e);
    }

    try {
      size = broadcast.getCurrentSize().toString();
    } catch (Exception e) {
      LOG(e);
    }

    Analytics.trackEvent(Analytics.ACTION_CLICK_STOP_STREAM,
                         new String[] { "source", "quality", "duration", "save" },
                         new String[] { cam, size, "" + liveTimeText, "" + saveVideo });
  }

  private void updateUiState(boolean streaming, BroadcastState state) {
    // Example: CREATING or TESTING hides the name, sources and settings, shows the bottom bar and
    // preparing hint, and keeps the drawer locked; STREAMING hides the hint, shows the top bar,
    // chat and share, and unlocks the drawer; streaming true with DEFAULT shows only the bottom
    // bar.
    boolean buttonsVisible = streaming || state == STREAMING || state == CREATING || state == TESTING;
    boolean preparingContainerVisible = state == CREATING || state == TESTING;
    boolean showBottomContainer = state == STREAMING;

    binding.broadcastName.setVisibility(buttonsVisible ? View.INVISIBLE : View.VISIBLE);
    binding.sourcesContainer.getRoot().setVisibility(buttonsVisible ? View.INVISIBLE : View.VISIBLE);
    binding.settingsButton.setVisibility(buttonsVisible ? View.INVISIBLE : View.VISIBLE);
    binding.liveBottomContainer.getRoot().setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
    binding.liveTopContainer.setVisibility(showBottomContainer ? View.VISIBLE : View.GONE);
    binding.preparingContainer.setVisibility(preparingContainerVisible ? View.VISIBLE : View.INVISIBLE);

    // The chat drawer can be swiped open only while live.
    binding.drawerLayout.setDrawerLockMode(showBottomContainer ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    binding.liveBottomContainer.chatContainer.setVisibility(showBottomContainer ? View.VISIBLE : View.INVISIBLE);
    binding.liveBottomContainer.shareContainer.setVisibility(!showBottomContainer ? View.INVISIBLE : View.VISIBLE);

    // The hint changes only when the new text is non-empty and differs, so repeated calls do not
    // replay the slide animation and other states keep the last hint.
    String currentText = ((TextView) binding.preparingMessage.getCurrentView()).getText().toString();
    String nextText = getPreparingText(state);
    if (!nextText.equals(currentText) && !TextUtils.isEmpty(nextText)) {
      binding.preparingMessage.setText(nextText);
    }

    updateTimer(state);

    // Chat subscription and the broadcast's preparing timer start on each call that sees
    // STREAMING.
    if (showBottomContainer) {
      youtubeProvider.subscribeForChat(this);
      broadcast.startPreparingTimer(TIME_PREPARING);
    }
  }

  private String getPreparingText(BroadcastState state) {
    String nextText = "";
    // Only CREATING and TESTING have hints; every other state yields "", which updateUiState
    // ignores.
    switch (state) {
      case CREATING:
        nextText = getString(R.string.alert_creating_youtube_stream2);
        break;
      case TESTING:
        nextText = getString(R.string.alert_creating_youtube_stream3);
        break;
    }
    return nextText;
  }

  private void updateTimer(BroadcastState state) {
    // Any pending tick is cancelled first; only STREAMING posts a new one, and the first redraw
    // comes one interval later.
    handler.removeCallbacks(liveTimeUpdater);
    if (state == STREAMING) {
      handler.postDelayed(liveTimeUpdater, TIME_BROADCAST_INTERVAL);
    }
  }
}
