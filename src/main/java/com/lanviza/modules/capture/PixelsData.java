package com.lanviza.modules.capture;

/**
 * Raw ARGB pixels of a captured frame, one int per pixel, row by row.
 */
public class PixelsData {

    public int[] bitmapBuffer;
    private final int width;
    private final int height;

    public PixelsData(int[] bitmapBuffer, int width, int height) {
        this.bitmapBuffer = bitmapBuffer;
        this.width = width;
        this.height = height;
    }

    public int[] getBitmapBuffer() {
        return bitmapBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
