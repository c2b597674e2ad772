// Stand-in for TensorFlow Lite's InterpreterFactory.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class InterpreterFactory {
    public InterpreterApi create(ByteBuffer model, InterpreterApi.Options options) {
        // Gives the stub Interpreter, which runs no model, unlike TensorFlow Lite's factory.
        return new Interpreter(model, options);
    }
}
