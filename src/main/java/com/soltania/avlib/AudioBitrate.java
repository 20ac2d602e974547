package com.soltania.avlib;

/**
 * Audio bitrate
 */
public enum AudioBitrate {
    B32K(32000),
    B64K(64000),
    B128K(128000),
    B256K(256000);

    private int mBitrate;

    AudioBitrate(int size)
    {
        mBitrate = size;
    }

    /**
     * Gets AudioBitrate from Int value
     * @param i Integer value
     * @return AudioBitrate
     */
    public static AudioBitrate fromInt(int i) {
        // For example, fromInt(64000) gives B64K, and fromInt(96000) falls through to B128K.
        for (AudioBitrate b : AudioBitrate.values()) {
            if (b.get() == i) {
                return b;
            }
        }
        // Any value that matches no constant maps to B128K rather than failing.
        return AudioBitrate.B128K;
    }

    /**
     * Returns bitrate value.
     * @return Bitrate value.
     */
    public int get() {
        return this.mBitrate;
    }

    /**
     * Convert to String
     * @return String
     */
    @Override
    public String toString() {
        // Only the number, such as "64000", so a parsed value goes back through fromInt.
        return String.valueOf(this.mBitrate);
    }
}
