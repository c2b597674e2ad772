// Stand-in for TensorFlow Lite's InterpreterApi (the runtime is native and Android-only).
package org.tensorflow.lite;

public interface InterpreterApi {
    void run(Object input, Object output);

    Tensor getOutputTensor(int outputIndex);

    class Options {
    }
}
