/*
 * Records one hash per pixel row of a bitmap, so a later bitmap can be checked for changes without
 * keeping the original pixels. The constructor stores the width, the height and the row hashes.
 * compareTo hashes another bitmap row by row and checks each hash against the stored ones.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class HashedBitmap {
    private int width;
    private int height;

    private int[] hashedRows;

    public HashedBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        hashedRows = new int[height];

        int[] pixels = new int[width];

        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            hashedRows[y] = Arrays.hashCode(pixels);
        }
    }

    /**
     * Returns true when the other bitmap differs: it is null, it has another size, or a row hash
     * does not match. It stops at the first mismatching row. False means every row hash matched.
     */
    public boolean compareTo(Bitmap other) {

        if (other == null) {
            return true;
        }

        if (width != other.getWidth() || height != other.getHeight()) {
            return true;
        }

        int[] pixels = new int[width];

        for (int y = 0; y < height; y++) {
            other.getPixels(pixels, 0, width, 0, y, width, 1);

            if (Arrays.hashCode(pixels) != hashedRows[y]) {
                return true;
            }
        }

        return false;

    }


    @Override
    public int hashCode() {
        // Combines the row hashes, so two instances with equal row hashes in the same order give
        // the same value.
        return Arrays.hashCode(hashedRows);
    }
}
