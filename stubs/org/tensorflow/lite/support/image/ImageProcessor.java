// Stand-in for TensorFlow Lite Support's ImageProcessor; the module builds it with no operations.
package org.tensorflow.lite.support.image;

public class ImageProcessor {
    public TensorImage process(TensorImage image) {
        return image;
    }

    public static class Builder {
        public ImageProcessor build() {
            return new ImageProcessor();
        }
    }
}
