/*
 * Subclass of GoogleAccountCredential that adds nothing; its constructor passes the context and a
 * single scope to the parent.
 */
package com.soltania.live.data.provider.youtube;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class CustomCredential extends GoogleAccountCredential {

    public CustomCredential(Context context, String scope) {
        super(context, scope);
    }

}
