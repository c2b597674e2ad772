// Stand-in for TensorFlow Lite Support's FileUtil: reads a model from the app's assets.
package org.tensorflow.lite.support.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class FileUtil {
    private FileUtil() {
    }

    public static ByteBuffer loadMappedFile(Context context, String filePath) throws IOException {
        try (InputStream in = context.getAssets().open(filePath)) {
            byte[] bytes = in.readAllBytes();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes).rewind();
            return buffer;
        }
    }
}
