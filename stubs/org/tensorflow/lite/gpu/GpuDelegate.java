// Stand-in for TensorFlow Lite's GPU delegate; there is no GPU here, and the stand-in runs no model.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
}
