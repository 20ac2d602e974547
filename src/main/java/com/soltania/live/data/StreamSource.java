package com.soltania.live.data;

/**
 * What is streamed; stored in Prefs by ordinal.
 */

public enum StreamSource {
    /**
     * Stored by ordinal, so reordering or inserting constants changes what saved values mean.
     */
    FRONT_CAM, REAR_CAM, SCREEN;

    /**
     * Source for a stored ordinal; an unknown value (-1 when nothing is stored) gives the rear camera.
     */
    public static StreamSource fromInt(int value) {
        for (StreamSource source : values()) {
            if (source.ordinal() == value) {
                return source;
            }
        }
        return REAR_CAM;
    }
}
