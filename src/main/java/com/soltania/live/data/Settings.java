/*
 * Static helpers for settings screens: they format preview sizes with a localised pattern, give
 * the fixed lists of offered audio and video bitrates, and read the YouTube API root URL from
 * Prefs.
 */
package com.soltania.live.data;

import android.content.Context;

import com.google.api.services.youtube.YouTube;
import com.soltania.avlib.AudioBitrate;
import com.soltania.avlib.PreviewSize;
import com.soltania.avlib.VideoBitrate;
import com.soltania.live.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Settings {

    /**
     * Width and height fill the pattern in that order, with digits formatted in the default
     * locale.
     */
    public static String formatPreviewText(Context context, PreviewSize size) {
        return String.format(Locale.getDefault(), context.getString(R.string.preview_size_pattern),
                size.getWidth(), size.getHeight());
    }

    /**
     * The output keeps the input order, so index i of the result describes sizes[i].
     */
    public static List<String> formatSizes(Context context, List<PreviewSize> sizes) {
        List<String> result = new ArrayList<>();
        for (PreviewSize size : sizes)
            result.add(String.format(Locale.getDefault(), context.getString(R.string.preview_size_pattern),
                    size.getWidth(), size.getHeight()));

        return result;
    }

    /**
     * A fixed-size list in ascending order; add or remove on it throws.
     */
    public static List<AudioBitrate> getAudioBitrates() {
        return Arrays.asList(
                AudioBitrate.B32K,
                AudioBitrate.B64K,
                AudioBitrate.B128K,
                AudioBitrate.B256K
        );
    }

    /**
     * Also fixed-size and ascending, from 128K to 6144K.
     */
    public static List<VideoBitrate> getVideoBitrates() {
        return Arrays.asList(
                VideoBitrate.B128K,
                VideoBitrate.B256K,
                VideoBitrate.B512K,
                VideoBitrate.B1024K,
                VideoBitrate.B2048K,
                VideoBitrate.B3072K,
                VideoBitrate.B4096K,
                VideoBitrate.B6144K);
    }

    /**
     * Root URL of the YouTube Data API that the app's clients call: the library's own unless the
     * PREF_YOUTUBE_ROOT_URL setting names another.
     */
    public static String getYoutubeRootUrl() {
        return Prefs.getString("PREF_YOUTUBE_ROOT_URL", YouTube.DEFAULT_ROOT_URL);
    }
}
