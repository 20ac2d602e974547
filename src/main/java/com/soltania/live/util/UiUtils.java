/*
 * Converts dp to pixels by the display density, rounding to nearest: 3 dp at density 1.5 is 4.5,
 * which becomes 5.
 */
package com.soltania.live.util;

import android.content.Context;

/**
 * UI utils
 */

public class UiUtils {
    public static int dipToPx(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
