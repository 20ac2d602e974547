/*
 * Looks up the named package with its signatures, hashes the first signature's bytes with SHA-1,
 * and returns the digest as uppercase hex. It returns null if the lookup or the hashing fails.
 */
package com.soltania.live.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the SHA-1 fingerprint of a package's signing certificate
 */
public class CredentialsUtil {
    public static String getSHA1(Context context, String packageName){
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed, so a package with several signers yields the
            // fingerprint of just one.
            if (info.signatures.length > 0){
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                // Base16 writes two hex characters per byte, so the 20-byte SHA-1 digest becomes a
                // 40-character string.
                return BaseEncoding.base16().encode(digest);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached when the package is missing, SHA-1 is unavailable, or there are no signatures.
        return null;
    }
}
