/*
 * Sends named events to two analytics services, Crashlytics Answers and Flurry. Each service is
 * called in its own try block, so a failure in one still lets the other log, and errors go to
 * TLogger instead of reaching the caller. Event names are public static strings whose values equal
 * their own names.
 */
package com.soltania.live.data;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.soltania.live.util.TLogger;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    public static String ACTION_CLICK_SHARE_APP = "ACTION_CLICK_SHARE_APP";

    public static String ACTION_FEEDBACK = "ACTION_FEEDBACK";

    public static String ACTION_APP_START = "ACTION_APP_START";

    public static String ACTION_CLICK_START_STREAM = "ACTION_CLICK_START_STREAM";

    public static String ACTION_CLICK_STOP_STREAM = "ACTION_CLICK_STOP_STREAM";

    public static String ACTION_CLICK_OPEN_CHAT = "ACTION_CLICK_OPEN_CHAT";

    public static String ACTION_CLICK_SHARE_STREAM = "ACTION_CLICK_SHARE_STREAM";

    public static String ACTION_CLICK_RATE = "ACTION_CLICK_RATE";

    public static String ACTION_HELP_OPENED = "ACTION_HELP_OPENED";

    public static String ACTION_SETTINGS_OPENED = "ACTION_SETTINGS_OPENED";

    public static String ACTION_WRITE_MESSAGE = "ACTION_WRITE_MESSAGE";

    public static String ACTION_CLICK_SWITCH_SOURCE = "ACTION_CLICK_SWITCH_SOURCE";

    public static String ACTION_PUBLIC_STREAM = "ACTION_PUBLIC_STREAM";

    public static String ACTION_YOUTUBE_STREAM_FAIL = "ACTION_YOUTUBE_STREAM_FAIL";

    /**
     * A null name logs nothing to either service.
     */
    public static void trackEvent(String name) {
        if (name != null) {
            try {
                Answers.getInstance().logCustom(new CustomEvent(name));
            } catch (Exception e) {
                TLogger.LOG(e);
            }
        }
        if (name != null) {
            try {
                FlurryAgent.logEvent(name);
            } catch (Exception e) {
                TLogger.LOG(e);
            }
        }
    }

    /**
     * Any null argument drops the event for both services; the single attribute goes to Answers as
     * a custom attribute and to Flurry as a one-entry map.
     */
    public static void trackEvent(String name, String key, String value) {
        if (name == null || key == null || value == null)
            return;

        try {
            Answers.getInstance().logCustom(new CustomEvent(name)
                    .putCustomAttribute(key, value));
        } catch (Exception e) {
            TLogger.LOG(e);
        }

        try {
            Map<String, String> map = new HashMap<>();
            map.put(key, value);
            FlurryAgent.logEvent(name, map);
        } catch (Exception e) {
            TLogger.LOG(e);
        }

    }

    /**
     * Keys and values pair by index, with keys.length driving both loops: extra values are
     * ignored, and a shorter values array throws inside each try, so neither service gets the
     * event.
     */
    public static void trackEvent(String name, String[] keys, String[] values) {
        if (name == null || keys == null || values == null)
            return;

        try {
            CustomEvent ev = new CustomEvent(name);

            for (int k = 0; k < keys.length; k++) {
                ev.putCustomAttribute(keys[k], values[k]);
            }

            Answers.getInstance().logCustom(ev);
        } catch (Exception e) {
            TLogger.LOG(e);
        }

        try {
            Map<String, String> map = new HashMap<>();
            // A key repeated in keys keeps its last value in the Flurry map.
            for (int k = 0; k < keys.length; k++) {
                map.put(keys[k], values[k]);
            }
            FlurryAgent.logEvent(name, map);
        } catch (Exception e) {
            TLogger.LOG(e);
        }
    }
}
