/*
 * A screen-capture service driven by start intents that carry an int CMD extra. The commands
 * attach a client Messenger, show a tiny overlay view, stop, or start a countdown that sends tick
 * and completion messages to that Messenger. remainingTime lets a repeated start after the
 * countdown ends re-send completion at once. Every intent, handled or not, is then passed to the
 * superclass's onStartCommand.
 */
package com.soltania.live.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.view.WindowManager;

import com.soltania.avlib.ScreenCaptureService;
import com.soltania.live.component.HeartbeatView;

public class ScreenStreamerService extends ScreenCaptureService {

    public static final String ARG_INTERVAL = "arg_interval";
    /**
     * Long.MAX_VALUE means no countdown has finished, 0 means one has, and any other value is the
     * last tick's milliseconds left.
     */
    private long remainingTime = Long.MAX_VALUE;
    public static final String ARG_MESSENGER = "pro_messenger";

    public static final String CMD = "service_cmd";

    public static final int CMD_ATTACH_HANDLER = 276;

    public static final int CMD_SHOW_FLOATING_VIEW = 391;

    public static final int CMD_STOP = 876;

    public static final int CMD_START_PREPARING_TIMER = 654;

    public static final int MSG_PREPARING_COMPLETED = 324;

    public static final int MSG_PREPARING_TICK = 579;

    /**
     * Null until CMD_ATTACH_HANDLER and again after CMD_STOP; sends made while it is null throw
     * inside their try blocks and are dropped.
     */
    private Messenger clientMessenger;

    private HeartbeatView heartbeatView;

    private void removeFloatingView() {
        // Without overlay permission on Android 6.0 and later nothing can have been added, so
        // there is nothing to remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this))
            return;

        try {
            if (heartbeatView != null) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                // heartbeatView is kept after removal, so a second call reaches removeView again,
                // and the exception it throws is caught.
                wm.removeView(heartbeatView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFloatingView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this))
            return;

        // Any earlier overlay is removed first, so at most one is attached.
        removeFloatingView();

        heartbeatView = new HeartbeatView(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);


        // A 5 by 5 pixel translucent overlay that never takes input focus; its window type is
        // chosen by platform version because TYPE_APPLICATION_OVERLAY exists only from Android
        // 8.0.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                5, 5,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        wm.addView(heartbeatView, lp);
    }

    private CountDownTimer preparingTimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                switch (intent.getIntExtra(CMD, -1)) {
                    case CMD_ATTACH_HANDLER:
                        clientMessenger = intent.getParcelableExtra(ARG_MESSENGER);
                        break;
                    case CMD_SHOW_FLOATING_VIEW:
                        showFloatingView();
                        break;
                    case CMD_STOP:
                        // Resetting the timer and remainingTime makes the next
                        // CMD_START_PREPARING_TIMER start a fresh countdown.
                        remainingTime = Long.MAX_VALUE;
                        clientMessenger = null;
                        if (preparingTimer != null) {
                            preparingTimer.cancel();
                            preparingTimer = null;
                        }
                        removeFloatingView();
                        break;
                    case CMD_START_PREPARING_TIMER:
                        // A missing interval extra gives 0 ms.
                        startPreparingTimer(intent.getIntExtra(ARG_INTERVAL, 0));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        System.out.println("ScreenStreamerService onTaskRemoved");

        // Stream flags and IDs are reset to empty values when the task is removed, and the overlay
        // is taken down.
        Prefs.save("PREF_START_TIME", 0L);
        Prefs.save("PREF_STREAM_MODE", false);
        Prefs.save("PREF_STREAM_BACKGROUND_MOVE_TO_BACK", false);
        Prefs.save("PREF_STREAM_BACKGROUND_IN_PROCESS", false);
        Prefs.save("PREF_BROADCAST_ID", null);
        Prefs.save("PREF_STREAM_ID", null);
        Prefs.save("PREF_RTMP_URL", null);
        Prefs.save("PREF_LIVECHAT_ID", null);

        removeFloatingView();
    }

    private void startPreparingTimer(int time) {
        // One countdown at a time: a start while one runs does nothing, and a start after it has
        // finished (timer kept, remainingTime 0) only re-sends completion.
        if (preparingTimer == null) {
            remainingTime = time;
            // Example: a time of 5000 ticks about once a second with the milliseconds left, then
            // onFinish sets remainingTime to 0 and reports completion.
            preparingTimer = new CountDownTimer(time, 1000) {
                @Override
                public void onFinish() {
                    remainingTime = 0;
                    try {
                        clientMessenger.send(Message.obtain(null, MSG_PREPARING_COMPLETED));
                    } catch (Exception e) {
                    }

                    setPreparingMode(false, "");
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    remainingTime = millisUntilFinished;
                    try {
                        // The milliseconds left travel as a Long in the message's obj field.
                        clientMessenger.send(Message.obtain(null, MSG_PREPARING_TICK, millisUntilFinished));
                    } catch (Exception e) {
                    }
                }
            };
            preparingTimer.start();
        } else if (remainingTime == 0) {
            try {
                clientMessenger.send(Message.obtain(null, MSG_PREPARING_COMPLETED));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
