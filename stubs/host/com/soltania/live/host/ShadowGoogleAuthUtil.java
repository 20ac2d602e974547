/*
 * Stand-in for Google sign-in (GoogleAuthUtil of Play services), which is not rebuilt here: the OAuth
 * token it hands out names the account ("stub-token:<account>"), and the YouTube stand-in
 * (stubs/youtube) reads the account from it. An account a test marks gets the user-recoverable
 * "needs permission" answer with the system's consent intent instead.
 */
package com.soltania.live.host;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    public static final Set<String> ACCOUNTS_NEEDING_CONSENT = new HashSet<>();

    @Implementation
    protected static String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException {
        if (ACCOUNTS_NEEDING_CONSENT.contains(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.CONSENT"));
        }
        // The scope is ignored and no token is fetched from Google.
        return "stub-token:" + accountName;
    }
}
