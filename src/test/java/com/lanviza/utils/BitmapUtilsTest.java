/*
 * Checks the BitmapUtils pixel, compression and rotation helpers and HashedBitmap change
 * detection. Native graphics mode makes Robolectric run real bitmap encoding, decoding and pixel
 * access, so the pixel values asserted here are genuine.
 */
package com.lanviza.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    /**
     * Returns an ARGB_8888 bitmap filled with opaque black, which each test then marks with single
     * coloured pixels.
     */
    private static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void blackBitmapCheckScansEveryPixel() {
        Bitmap bitmap = black(3, 3);
        assertTrue(BitmapUtils.isBlackBitmap(bitmap));
        // The changed pixel is the last one scanned, so only a check that reaches the end sees it;
        // the next case puts a white pixel in the middle.
        bitmap.setPixel(2, 2, Color.BLUE);
        assertFalse(BitmapUtils.isBlackBitmap(bitmap));
        bitmap = black(3, 3);
        bitmap.setPixel(1, 1, Color.WHITE);
        assertFalse(BitmapUtils.isBlackBitmap(bitmap));
    }

    @Test
    public void swapsByteOrderAndFlipsRows() {
        // The lowest and third bytes swap while alpha stays: 0xFF0000FF becomes 0xFFFF0000 and
        // 0x80112233 becomes 0x80332211.
        assertArrayEquals(new int[]{0xFFFF0000, 0x80332211}, BitmapUtils.makeBigEndian(new int[]{0xFF0000FF, 0x80112233}));
        // three rows of two: the middle row stays
        int[] flipped = BitmapUtils.makeBigEndianAndFlip(new int[]{1 << 16, 1 << 16, 2 << 16, 2 << 16, 3 << 16, 3 << 16}, 2, 3);
        // Each 1 << 16 becomes 1 after the byte swap, and with width 2 and height 3 the rows 1,2,3
        // come out as 3,2,1.
        assertArrayEquals(new int[]{3, 3, 2, 2, 1, 1}, flipped);
    }

    @Test
    public void compressesAndRotates() {
        Bitmap bitmap = black(2, 3);
        bitmap.setPixel(0, 0, Color.RED);
        // PNG is lossless, so the decoded bitmap must match pixel for pixel; the lossy JPEG below
        // is only checked for its height.
        Bitmap png = BitmapFactory.decodeByteArray(BitmapUtils.compressBitmap(bitmap), 0, BitmapUtils.compressBitmap(bitmap).length);
        assertTrue(bitmap.sameAs(png));
        byte[] jpeg = BitmapUtils.compressBitmap(bitmap, 80);
        assertEquals(3, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        // A 90 degree turn of the 2 by 3 bitmap gives 3 by 2, and the red corner at (0,0) is
        // expected at (2,0).
        Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, 90);
        assertEquals(3, rotated.getWidth());
        assertEquals(2, rotated.getHeight());
        assertEquals(Color.RED, rotated.getPixel(2, 0));
    }

    @Test
    public void hashedBitmapTellsAChangedBitmapFromTheSameOne() {
        Bitmap bitmap = black(4, 4);
        // The hash is taken at construction, and compareTo returns true when the given bitmap
        // differs: null, another size, or a pixel changed afterwards in the original.
        HashedBitmap hashed = new HashedBitmap(bitmap);
        assertFalse(hashed.compareTo(bitmap.copy(Bitmap.Config.ARGB_8888, false)));
        assertTrue(hashed.compareTo(null));
        assertTrue(hashed.compareTo(black(4, 5)));
        bitmap.setPixel(3, 3, Color.WHITE);
        assertTrue(hashed.compareTo(bitmap));
    }
}
