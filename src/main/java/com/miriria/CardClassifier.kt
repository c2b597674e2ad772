package com.miriria

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

// Tells a slab's grader from a photo with the slab classifier model, or NOT_SLAB.
class CardClassifier(private val interpreter: InterpreterApi) {

    private val labels = arrayOf("BCCG", "BGS", "CGC", "CSG", "GMA", "HGA", "ISA", "NOT_SLAB", "PSA", "RCG", "SGC")

    fun classify(bitmap: Bitmap?): String {
        // The model takes 224x224 BGR pixels scaled by 0.0039.
        val mat = Mat()
        Utils.bitmapToMat(bitmap!!, mat)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGR)
        Imgproc.resize(mat, mat, Size(224.0, 224.0), 1.0)
        Core.multiply(mat, Scalar(0.0039, 0.0039, 0.0039), mat)
        val scaled = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, scaled)

        val image = TensorImage(DataType.FLOAT32)
        image.load(scaled)
        val processed = ImageProcessor.Builder().build().process(image)
        // One score for each label; the first of equal highest scores wins.
        val output = TensorBuffer.createFixedSize(intArrayOf(1, labels.size), DataType.FLOAT32)
        interpreter.run(processed.buffer, output.buffer)
        val scores = output.floatArray
        return labels[scores.indices.maxByOrNull { scores[it] }!!]
    }
}
