package com.soltania.live;

import android.app.Application;

import com.soltania.live.data.Prefs;

/**
 * Application entry point; gives Prefs its storage before any activity or service reads it.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any Prefs call; until then Prefs has no preferences object and its
        // methods throw.
        Prefs.init(this);
    }
}
