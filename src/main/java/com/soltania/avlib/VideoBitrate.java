package com.soltania.avlib;

/**
 * Video bitrate
 */
public enum VideoBitrate {
    B128K(128000),
    B256K(256000),
    B512K(512000),
    B1024K(1024000),
    B2048K(2048000),
    B3072K(3072000),
    B4096K(4096000),
    B6144K(6144000);

    private int mBitrate;

    VideoBitrate(int size)
    {
        mBitrate = size;
    }

    /**
     * Gets VideoBitrate from Int value
     * @param i Integer value
     * @return VideoBitrate
     */
    public static VideoBitrate fromInt(int i) {
        for (VideoBitrate b : VideoBitrate.values()) {
            if (b.get() == i) {
                return b;
            }
        }
        // Any value that matches no constant maps to B512K rather than failing.
        return VideoBitrate.B512K;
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
        return String.valueOf(this.mBitrate);
    }
}
