// Stand-in for TensorFlow Lite Support's TensorImage: a bitmap's pixels as R, G, B floats, 0 to 255.
package org.tensorflow.lite.support.image;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.DataType;

public class TensorImage {
    private ByteBuffer buffer;

    /**
     * This stub ignores the data type and always stores floats, unlike the library.
     */
    public TensorImage(DataType dataType) {
    }

    public void load(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        buffer = ByteBuffer.allocateDirect(pixels.length * 12).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            buffer.putFloat((pixel >> 16) & 0xFF).putFloat((pixel >> 8) & 0xFF).putFloat(pixel & 0xFF);
        }
        buffer.rewind();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
