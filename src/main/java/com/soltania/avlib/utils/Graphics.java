package com.soltania.avlib.utils;

import com.soltania.avlib.PreviewSize;

public class Graphics {

    /**
     * Rounds both sides down to a multiple of 16, as video encoders work in 16x16 blocks; e.g.
     * 1080x2340 gives 1072x2336.
     */
    public static PreviewSize align16Size(PreviewSize size) {
        // Clearing the low four bits rounds down; a side that is already a multiple of 16 is
        // unchanged.
        return new PreviewSize(size.getWidth() & ~15, size.getHeight() & ~15);
    }
}
