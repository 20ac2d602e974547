package com.soltania.live.util;

import android.content.Context;
import android.content.Intent;

/**
 * Share utils
 */

public class ShareUtil {
    /**
     * Opens the system share chooser with the text.
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // With a null title the chooser keeps its default title.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
