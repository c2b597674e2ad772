// Stand-in for OpenCV's Android Utils: copies pixels between an ARGB_8888 Bitmap and a Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {
    private Utils() {
    }

    /** The bitmap into a CV_8UC4 mat of its size, in R, G, B, A order. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            bytes[i * 4] = (byte) (pixel >> 16);
            bytes[i * 4 + 1] = (byte) (pixel >> 8);
            bytes[i * 4 + 2] = (byte) pixel;
            bytes[i * 4 + 3] = (byte) (pixel >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /** A CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat into the pixels of a bitmap of its size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] bytes = new byte[width * height * channels];
        mat.get(0, 0, bytes);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            int r = bytes[at] & 0xFF;
            int g = channels == 1 ? r : bytes[at + 1] & 0xFF;
            int b = channels == 1 ? r : bytes[at + 2] & 0xFF;
            int a = channels == 4 ? bytes[at + 3] & 0xFF : 0xFF;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
