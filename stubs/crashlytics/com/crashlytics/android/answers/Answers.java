/*
 * Stand-in for Crashlytics Answers (not served by any registry): it logs each custom event with its
 * attributes under the tag "Answers" instead of sending it.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
