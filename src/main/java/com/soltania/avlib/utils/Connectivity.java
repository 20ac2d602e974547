/*
 * Reads the active network from ConnectivityManager and classifies it in two ways: whether it is a
 * connected mobile link, and whether it counts as fast. Both checks return false when there is no
 * active network or the network is not connected.
 */
package com.soltania.avlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network connection.
 */
public class Connectivity {

    /**
     * May return null when no network is active; both callers test for null before using the
     * result.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Wi-Fi and wired links count as fast; mobile ones from 3G (UMTS/HSPA/EVDO) up.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Every connected type other than TYPE_MOBILE returns true here, whatever its subtype.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the mobile subtypes listed below count as fast. Any other subtype, such as GPRS,
        // EDGE, CDMA or an unknown one, falls to default and gives false.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }
}
