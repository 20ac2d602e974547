/*
 * Stand-in for Google Play services' availability check, which is not rebuilt here: Play services
 * answer installed (SUCCESS) unless a test sets another ConnectionResult code.
 */
package com.soltania.live.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    public static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context, unlike the real check.
        return status;
    }
}
