/*
 * Holds a mutable width and height pair with value equality, so two sizes with the same numbers
 * compare equal and hash alike.
 */
package com.soltania.avlib;

/**
 * Size of a preview or stream frame in pixels.
 */
public class PreviewSize {
    private int width;
    private int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        // Any other type, null included, is unequal.
        if (!(o instanceof PreviewSize)) {
            return false;
        }
        PreviewSize s = (PreviewSize) o;
        return width == s.width && height == s.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes hash alike; 640x480 gives 640 * 31 + 480 = 20320.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
