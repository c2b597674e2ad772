// Stand-in for TensorFlow Lite's Interpreter. It runs no model: its outputs are worked out from its
// input, so that the module's own pre- and post-processing works on real pixels.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Interpreter implements InterpreterApi {
    private Tensor output;

    public Interpreter(ByteBuffer model, InterpreterApi.Options options) {
    }

    /**
     * Reads the input floats from the start of the buffer. With an output buffer of N floats, element
     * i is the mean of the i-th of N equal slices of the input; with no output buffer, the output
     * tensor gets the mean of each 3 input floats (a pixel's R, G, B).
     */
    @Override
    public void run(Object input, Object output) {
        ByteBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder());
        in.rewind();
        FloatBuffer values = in.asFloatBuffer();
        int count = output == null ? values.remaining() / 3 : ((ByteBuffer) output).capacity() / 4;
        int slice = values.remaining() / count;
        ByteBuffer out = output == null
                ? ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder())
                : ((ByteBuffer) output).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            float sum = 0f;
            for (int j = 0; j < slice; j++) {
                sum += values.get(i * slice + j);
            }
            out.putFloat(i * 4, sum / slice);
        }
        if (output == null) {
            this.output = new Tensor(out);
        }
    }

    @Override
    public Tensor getOutputTensor(int outputIndex) {
        return output;
    }

    public static class Options extends InterpreterApi.Options {
        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
