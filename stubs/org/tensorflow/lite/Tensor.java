// Stand-in for TensorFlow Lite's Tensor: an output's values.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Tensor {
    private final ByteBuffer data;

    Tensor(ByteBuffer data) {
        this.data = data;
    }

    public ByteBuffer asReadOnlyBuffer() {
        return data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }
}
