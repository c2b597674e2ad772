/*
 * A test shadow that turns a bitmap by a whole number of quarter turns, taking only the rotation
 * part of the Matrix. Each source pixel is mapped straight to its place in a new bitmap.
 */
package com.miriria;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's default graphics leave a bitmap turned through a Matrix blank; for the EXIF test this
 * shadow turns the pixels for real, by quarter turns, as Android does.
 */
@Implements(Bitmap.class)
public class TurningBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        float[] v = new float[9];
        m.getValues(v);
        // Rounding the scale and skew entries to whole numbers keeps quarter turns exact; the
        // translation entries and filter are not used.
        int a = Math.round(v[0]), b = Math.round(v[1]), c = Math.round(v[3]), d = Math.round(v[4]);
        // minX and minY are the lowest corner coordinates after the turn, subtracted below so that
        // indexes start at 0.
        int minX = Math.min(0, a * width) + Math.min(0, b * height);
        int minY = Math.min(0, c * width) + Math.min(0, d * height);
        int turnedWidth = Math.abs(a * width + b * height);
        int turnedHeight = Math.abs(c * width + d * height);
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, x, y, width, height);
        int[] turned = new int[pixels.length];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Turning each pixel's centre and then flooring keeps indexes in range. For a
                // 90-degree turn (a=0, b=-1, c=1, d=0) of an 800x600 bitmap, the result is 600x800
                // and minX is -600, so pixel 0,0 goes to 599,0, the top right.
                int tx = (int) Math.floor(a * (i + 0.5) + b * (j + 0.5)) - minX;
                int ty = (int) Math.floor(c * (i + 0.5) + d * (j + 0.5)) - minY;
                turned[ty * turnedWidth + tx] = pixels[j * width + i];
            }
        }
        return Bitmap.createBitmap(turned, turnedWidth, turnedHeight, Bitmap.Config.ARGB_8888);
    }
}
