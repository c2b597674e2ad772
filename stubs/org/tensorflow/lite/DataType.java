// Stand-in for TensorFlow Lite's DataType.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32
}
