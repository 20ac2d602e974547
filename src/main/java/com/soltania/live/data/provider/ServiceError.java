/*
 * Enumerates the failures a streaming provider reports to its listener, and lets any constant
 * carry an Intent the caller can launch to recover.
 */
package com.soltania.live.data.provider;

import android.content.Intent;

public enum ServiceError {
    GOOGLE_PLAY_SERVICE_MISSING,
    ACCOUNT_NOT_VERIFIED,
    ACCOUNT_BLOCKED,
    CONNECTION_ERROR,
    UNKNOWN_ERROR,
    YOUTUBE_CREATE_STREAM_ERROR,
    YOUTUBE_DELETE_STREAM_ERROR,
    YOUTUBE_NO_PERMISSIONS_TOO_MANY_STREAMS,
    YOUTUBE_NEED_PERMISSIONS,
    GOOGLE_ACCOUNT_ERROR;

    /**
     * Held on the enum constant, which exists once per process, so an Intent set for one error
     * stays visible to every later user of that constant until it is replaced.
     */
    private Intent mAuthIntent;

    public Intent getAuthIntent(){
        return mAuthIntent;
    }

    public void setAuthIntent(Intent intent){
        mAuthIntent = intent;
    }
}
