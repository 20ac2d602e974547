package com.soltania.avlib;

/**
 * How the camera preview is fitted into the view: letterboxed or center-cropped.
 */
public enum PreviewScaleType {
    CENTER_INSIDE, //letter box, fits camera preview to parent window
    CENTER_CROP //scaled, cropped center
}
