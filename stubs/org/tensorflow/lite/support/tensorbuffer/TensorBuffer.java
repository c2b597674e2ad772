// Stand-in for TensorFlow Lite Support's TensorBuffer: a fixed-size float buffer.
package org.tensorflow.lite.support.tensorbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.DataType;

public class TensorBuffer {
    private final ByteBuffer buffer;

    private TensorBuffer(int size) {
        buffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder());
    }

    /**
     * This stub ignores the data type and always allocates 4-byte floats, unlike the library.
     */
    public static TensorBuffer createFixedSize(int[] shape, DataType dataType) {
        int size = 1;
        for (int dimension : shape) {
            size *= dimension;
        }
        return new TensorBuffer(size);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public float[] getFloatArray() {
        float[] values = new float[buffer.capacity() / 4];
        ByteBuffer data = buffer.duplicate().order(ByteOrder.nativeOrder());
        data.rewind();
        data.asFloatBuffer().get(values);
        return values;
    }
}
