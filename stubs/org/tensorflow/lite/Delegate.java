// Stand-in for TensorFlow Lite's Delegate.
package org.tensorflow.lite;

public interface Delegate {
}
