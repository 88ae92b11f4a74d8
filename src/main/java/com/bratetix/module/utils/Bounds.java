package com.bratetix.module.utils;

/**
 * Public mutable fields. Width and height are stored as given, with no check against zero or
 * negative values.
 */
public class Bounds {

    public int left;
    public int top;
    public int width;
    public int height;

    // only left, top, width and height are kept
    public Bounds(int left, int right, int top, int width, int bottom, int height, int rotation) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
