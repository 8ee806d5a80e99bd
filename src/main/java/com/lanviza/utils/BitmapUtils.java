/*
 * Converts pixels between OpenGL, Android bitmaps, drawables, Base64 text, compressed bytes and
 * JPEG files. A GL read goes through createBitmapFromGLSurface, which reorders each pixel's bytes
 * with makeBigEndian and flips the rows with makeBigEndianAndFlip before it builds an ARGB_8888
 * bitmap. saveBitmapIfNotEmpty uses isBlackBitmap to skip null or all-black images, and otherwise
 * writes a JPEG with a timestamped name through saveBitmap at DEFAULT_JPEG_QUALITY. All methods
 * are static and keep no state.
 */
package com.lanviza.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lanviza.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapUtils {

    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress, used by the two-argument saveBitmap.
     */
    public static final int DEFAULT_JPEG_QUALITY = 80;

    /**
     * Reads a w by h block whose lower-left corner is at x,y in GL window coordinates and returns
     * it as a bitmap. Returns null when the read raises GLException. It must run with the GL
     * context current on the calling thread.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {

        // One int per pixel: a GL_RGBA/GL_UNSIGNED_BYTE read writes four bytes per pixel, so this
        // array is exactly large enough.
        int bitmapBuffer[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            gl.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            // GL rows start at the bottom and the bytes arrive in memory order, so the channel
            // order and the row order are both fixed before Bitmap.createBitmap, which expects the
            // top row first.
            int[] array = BitmapUtils.makeBigEndianAndFlip(bitmapBuffer, w, h);

            return Bitmap.createBitmap(array, w, h, Bitmap.Config.ARGB_8888);
        } catch (GLException e) {
            // TODO: log error
        }

        return null;
    }

    /**
     * Returns true only when every pixel has zero red, green and blue. Alpha is masked off, so
     * transparent black counts as black.
     */
    public static boolean isBlackBitmap(Bitmap bitmap) {
        boolean isBlack = false;

        // check if the middle pixel of the image is black
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // A cheap first check: if the center pixel has any color, the full scan is skipped and the
        // result is false.
        if ((pixel & 0x00ffffff) == 0) {
            int pixels[] = new int[bitmap.getWidth()];

            // it seems the middle pixel is black, check the entire bitmap for black pixels
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Reads one row at a time into a buffer one row wide, so memory stays at width
                // ints instead of width times height.
                bitmap.getPixels(pixels, 0, pixels.length /* stride */, 0, y /* x,y */, bitmap.getWidth() /* w */, 1 /* h */);

                for (int x = 0; x < bitmap.getWidth(); x++) {
                    if ((pixels[x] & 0x00ffffff) != 0) {
                        // there is a non black pixel, return false
                        return false;
                    }
                }
            }

            Log.d(Config.TAG, "All pixels are black");

            return true;
        }


        // there is a non black pixel, return false
        return isBlack;
    }

    /**
     * Rewrites the array in place and returns that same array. On a little-endian device it swaps
     * bits 0-7 with bits 16-23 and keeps the other two bytes, so 0xAABBCCDD becomes 0xAADDCCBB. On
     * a big-endian device the array is left as is.
     */
    public static int[] makeBigEndian(int[] in) {


        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            int o;
            int len = in.length;
            for (int i = 0; i < len; i++) {
                o = in[i];
                in[i] = (o & 0xFF) << 16 | ((o >> 16) & 0xFF) | (o & 0xFF00FF00);
            }
        }

        return in;
    }

    /**
     * Reorders channels through makeBigEndian, then mirrors the rows top to bottom in place. The
     * input must hold width*height ints, and it is itself the returned array.
     */
    public static int[] makeBigEndianAndFlip(int[] in, int width, int height) {

        int[] out = BitmapUtils.makeBigEndian(in);

        int[] row = new int[width];

        // flip image
        for (int i = 0; i < width; i++) {
            row[i] = 0xFFFF00FF;
        }
        // Only the first half of the rows is visited, and each is swapped with its mirror. For
        // height 5, h is 2: rows 0 and 4 trade places, rows 1 and 3 trade places, and the middle
        // row 2 stays.
        int h = height >> 1;
        for (int y = 0; y < h; y++) {
            // The buffer keeps row y while the mirror row is copied over it; row y then goes to
            // the mirror position.
            System.arraycopy(out, y * width, row, 0, width);
            System.arraycopy(out, (height - 1 - y) * width, out, y * width, width);
            System.arraycopy(row, 0, out, (height - 1 - y) * width, width);
        }

        return out;
    }

    public static void saveBitmap(Bitmap b, String path) {
        saveBitmap(b, path, DEFAULT_JPEG_QUALITY);
    }

    public static void saveBitmap(Bitmap b, String path, int quality) {
        // Errors are swallowed; the stream is closed even if compress throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {

        }
    }

    /**
     * Encodes to PNG, which is lossless, so Bitmap.compress ignores the quality of 0. Returns null
     * on any exception or on OutOfMemoryError, so callers must check for null.
     */
    public static byte[] compressBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);

            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Works like the PNG variant but writes JPEG at the given quality from 0 to 100, and returns
     * null on failure in the same way.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap. A drawable with no
     * intrinsic size reports -1, and Bitmap.createBitmap throws for a width or height below 1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns a new filtered bitmap rotated by degree. Its size is the bounding box of the rotated
     * image, so a 100x50 bitmap turned 90 degrees comes back 50x100.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableFromBase64String(Resources resources, String base64String) {
        // Base64.decode throws IllegalArgumentException on malformed input, and nothing here
        // catches it.
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        ByteArrayInputStream bis = new ByteArrayInputStream(decodedString);

        return new BitmapDrawable(resources, bis);
    }

    /**
     * Saves the bitmap to external storage unless it is null or entirely black
     */
    public static void saveBitmapIfNotEmpty(final Bitmap bitmap) {
        // The null check comes first, so isBlackBitmap is never called with null.
        if (bitmap == null || isBlackBitmap(bitmap)) {
            Log.d(Config.TAG, "The bitmap is null or black");
        } else {
            // The name carries the current time in milliseconds, so two saves in the same
            // millisecond use the same path.
            File f = new File(Environment.getExternalStorageDirectory(), "/images/image-" + System.currentTimeMillis() + ".jpg");
            BitmapUtils.saveBitmap(bitmap, f.getAbsolutePath());

            // File.length reads 0 when no file was written, because saveBitmap reports no error.
            Log.d(Config.TAG, f.getAbsolutePath() + " size: " + f.length());
        }
    }
}
