/*
 * Crops a trading card and, when wanted, its slab out of a photo on a background task, then reads
 * the text in each crop and hands the result to a delegate. The crop type comes from user_input or
 * the classifier. The photo is resized to 832x640, letterboxed to 320x320 and packed into one
 * float buffer, which feeds the card model and then, for slabs, the slab model. Each model's mask
 * is cropped back to the unpadded area, scaled to the original size and reduced to its largest
 * contour, whose four corners drive a perspective warp of the original photo. ML Kit OCR then runs
 * on each crop, and onPostExecute passes the response to the delegate.
 */
package com.miriria

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.util.Log

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.Arrays

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.InterpreterApi

/**
 * user_input picks the crop type: 0 gives NOT_SLAB, 1 gives SLAB, and any other value uses the
 * label returned by cardClassifier.
 */
class CardSegmentation(private var delegate:TaskDelegate?, private val tflite_card:InterpreterApi, private val tflite_slab:InterpreterApi,private var cardClassifier :CardClassifier,private var user_input:Int):AsyncTask<Any, Void, CardSegmentationResponse>() {

        private val TAG= "CardSegmentation"

    /**
     * params[0] is the photo and params[1] the version string. Every path returns a response. On
     * any throwable, the three bitmaps are transparent placeholders, and the text arrays and card
     * type are left unset.
     */
    override fun doInBackground(vararg params: Any): CardSegmentationResponse {
        // The placeholder has the same 832x640 size that resizeInputImage produces.
        val error_bitmap = Bitmap.createBitmap(832, 640, Bitmap.Config.ARGB_8888)
        error_bitmap.eraseColor(Color.TRANSPARENT)


        val resultResponse = CardSegmentationResponse()

        val original_bitmap = params[0] as Bitmap?
        var version = params[1] as String

        try{

            var textList : WritableArray? = WritableNativeArray()
            var slabtextList : WritableArray? = WritableNativeArray()

            // This default is always replaced by one of the three branches below. Only the exact
            // string NOT_SLAB skips the slab model later.
            var card_classification = "SLAB"
            if (user_input == 0){
               card_classification = "NOT_SLAB"
            }else if(user_input == 1){
                card_classification = "SLAB"
            }else{
                card_classification = this.cardClassifier.classify(original_bitmap)
            }

            // A null or zero-sized photo goes to the catch blocks, which return
            // SEGMENTATION_FAILED with placeholders.
            if (original_bitmap == null || original_bitmap.width <= 0 || original_bitmap.height <= 0) {

                Log.e(TAG, "Invalid input bitmap")
                throw IllegalArgumentException("Invalid input bitmap")
            }

            // Crops are warped from this copy, while the untouched original is returned at index 2
            // of the bitmaps array.
            val original_bitmap_copy = original_bitmap.copy(original_bitmap.config, original_bitmap.isMutable)
            if (original_bitmap_copy == null) {
                Log.e(TAG, "Failed to copy original bitmap")
                throw Exception("Failed to copy original bitmap")
            }

            // Stretches the photo to 832x640 without keeping its aspect ratio. fixCardMask later
            // reads this mat's size to undo the letterbox padding.
            val inputImageMat=resizeInputImage(original_bitmap_copy)
            if (inputImageMat.empty()) {
                Log.e(TAG, "Failed to resize input image or image is empty")
                throw Exception("Failed to resize input image or image is empty")
            }


            // For 832x640 the letterbox is 320 wide and 640*320/832 = 246 high. It gets 37 black
            // rows above and 37 below to reach 320x320.
            val inputImageMat_copy = preprocessInput(inputImageMat)

            val inputImageBitmap = Bitmap.createBitmap(
                inputImageMat_copy.cols(), inputImageMat_copy.rows(),
                Bitmap.Config.ARGB_8888
            )
            Utils.matToBitmap(inputImageMat_copy, inputImageBitmap)
            // The result is a direct float buffer holding 320*320*3 values.
            val input = convertBitmapToByteBuffer(normalize(inputImageBitmap))


            // The card model always runs. It returns null when the mask has no contour or the
            // polygon has fewer than four corners.
            var returnedCardBitmap = tflite_inferenceandAlignment(tflite_card, input!!,inputImageMat, original_bitmap_copy)

            // Card OCR runs only for the "magic" version. Any failure is swallowed, leaving
            // textList as the empty array created above.
            if (version.equals("magic")) {
                try {
                    val task = textExtract(returnedCardBitmap!!)
                    Tasks.await(task)
                    textList = parseTextExtract(returnedCardBitmap, task.result)
                } catch (e: Exception) {
                }
            }

            var returnedSlabBitmap: Bitmap? = null
            // The slab model and its OCR run only when the image is not NOT_SLAB. Otherwise
            // returnedSlabBitmap stays null.
            if (!card_classification.equals("NOT_SLAB")) {
                // This reuses the same input buffer and letterboxed size as the card run.
                returnedSlabBitmap = tflite_inferenceandAlignment(tflite_slab, input,inputImageMat, original_bitmap_copy)
                try {
                    val task = textExtract(returnedSlabBitmap!!)
                    Tasks.await(task)
                    slabtextList = parseSlabTextExtract(returnedSlabBitmap, task.result)
                } catch (e: Exception) {
                }
            }


            // Success needs only one of the two crops. The bitmaps array is (card crop, slab crop,
            // original), and either crop may be null.
            if (returnedCardBitmap != null || returnedSlabBitmap != null) {
                // Success needs only one of the two crops, so a single null crop still counts as
                // success.
                resultResponse.setErrorCode(ErrorCode.SEGMENTATION_SUCCESS)
            } else {
                resultResponse.setErrorCode(ErrorCode.SEGMENTATION_FAILED)
            }

            // The order is card crop, slab crop, original photo, and the delegate relies on it.
            resultResponse.setBitmaps(arrayOf(returnedCardBitmap, returnedSlabBitmap, original_bitmap))
            resultResponse.setTextArrays(arrayOf(textList, slabtextList))
            resultResponse.setCardType(card_classification)
            return resultResponse
        }catch(e:Exception){
        Log.e(TAG, "Error during segmentation: ${e.message}", e)
        resultResponse.setErrorCode(ErrorCode.SEGMENTATION_FAILED)
        resultResponse.setBitmaps(arrayOf(error_bitmap, error_bitmap, error_bitmap))
        return resultResponse
        } catch (e: Error) {
            Log.e(TAG, "Serious error occurred: ${e.message}", e)
            resultResponse.setErrorCode(ErrorCode.SEGMENTATION_FAILED)
            resultResponse.setBitmaps(arrayOf(error_bitmap, error_bitmap, error_bitmap))
            return resultResponse
        } catch (e: Throwable) {
            Log.e(TAG, "Unknown error or crash: ${e.message}", e)
            resultResponse.setErrorCode(ErrorCode.SEGMENTATION_FAILED)
            resultResponse.setBitmaps(arrayOf(error_bitmap, error_bitmap, error_bitmap))
            return resultResponse
        }
    }

    /**
     * Runs on the main thread after doInBackground. The delegate must be set, or this throws.
     */
    override fun onPostExecute(result: CardSegmentationResponse) {
        delegate!!.processFinish(result)
    }
    /**
     * Flattens the recognized lines, block by block, into a list of plain strings. Any exception,
     * including a null image, gives null instead of a partial list.
     */
    private fun parseTextExtract(image:Bitmap?, resultText: Text) :WritableArray?{
        try {
            val textList: WritableArray = WritableNativeArray()
            val returnedText = resultText.text

            Log.i("image-cropper", "returned text is")
            Log.i("image-cropper", returnedText)

            Log.i(TAG, "IMAGE HEIGHT")
            Log.i(TAG, image!!.height.toString())
            Log.i(TAG, "IMAGE Width")
            Log.i(TAG, image.width.toString())

            for (block in resultText.textBlocks) {
                for (line in block.lines) {
                    val lineText = line.text
                    Log.i("image-cropper", "line text =")
                    Log.i("image-cropper", lineText)
                    textList.pushString(lineText)
                }
            }
            return textList
        }catch (e :Exception){
            return null
        }
    }
    /**
     * Builds one map per recognized line with its text and its box as fractions of the crop size.
     * Any exception discards the whole list and returns null.
     */
    private fun parseSlabTextExtract(image:Bitmap?, resultText: Text) :WritableArray?{
        try {
            val textList: WritableArray = WritableNativeArray()
            val returnedText = resultText.text

            Log.i("image-cropper", "returned text is")
            Log.i("image-cropper", returnedText)

            Log.i(TAG, "IMAGE HEIGHT")
            Log.i(TAG, image!!.height.toString())
            Log.i(TAG, "IMAGE Width")
            Log.i(TAG, image.width.toString())

            val imageHeight = image.height
            val imageWidth = image.width

            for (block in resultText.textBlocks) {
                for (line in block.lines) {
                    val lineText = line.text
                    Log.i("image-cropper", "line text =")
                    Log.i("image-cropper", lineText)

                    // A line without corner points or a box throws here, so the whole slab text
                    // list becomes null.
                    val lineCornerPoints = line.cornerPoints!!
                    val lineFrame = line.boundingBox!!

                    val left: Double = lineCornerPoints[0].x.toDouble() / imageWidth.toDouble() // X coordinate (Top-left)
                    // y is flipped so that it is measured up from the bottom edge. For a 400x200
                    // crop, a corner at (100, 50) and an 80x20 box give x 0.25, y 0.75, width 0.2
                    // and height 0.1.
                    val top: Double = 1.0 - lineCornerPoints[0].y.toDouble() / imageHeight.toDouble() // Y coordinate (Top-left)
                   val width: Double = lineFrame.width() / imageWidth.toDouble() // Width of the bounding box
                    val height: Double = lineFrame.height()/imageHeight.toDouble() // Height of the bounding box


                    val textInfo: WritableMap = WritableNativeMap()
                    textInfo.putString("text", lineText)
                    textInfo.putDouble("x", left)
                    textInfo.putDouble("y", top)
                    textInfo.putDouble("width", width)
                    textInfo.putDouble("height", height)

                    textList.pushMap(textInfo)


                    Log.i(TAG, "corner points x ${lineCornerPoints[0].x}")
                    Log.i(TAG, "corner points x / width ${left}")

                    Log.i(TAG, "corner points y ${lineCornerPoints[0].y}")
                    Log.i(TAG, "corner points y / height ${lineCornerPoints[0].y/imageHeight}")


                    Log.i(TAG, "lineFrame width ${lineFrame.width()}")
                    Log.i(TAG, "lineFrame height ${lineFrame.height()}")
                    Log.i(TAG, "lineFrame width / imageWidth ${lineFrame.width() / imageWidth}")
                    Log.i(TAG, "lineFrame right${lineFrame.height() / imageHeight}")
                }
            }
            return textList
        }catch (e :Exception){
            return null
        }
    }

    /**
     * Creates a new recognizer for each call and treats the bitmap as upright, with rotation 0.
     */
    private fun textExtract(originalImage: Bitmap): Task<Text> {
        Log.i("image-cropper", "extract text"  )

        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        val image = InputImage.fromBitmap(originalImage, 0)
        // The recognizer is closed once its task completes, releasing its resources.
        return recognizer.process(image).addOnCompleteListener { recognizer.close() }
    }
    /**
     * Scales the mat so its longer side is 320, then pads the shorter side equally with opaque
     * black to make a 320x320 square. Any odd pixel of padding goes to the bottom or right.
     */
    private fun preprocessInput(mat: Mat): Mat {
        val imgHeight = mat.height()
        val imgWidth = mat.width()
        val out_mat = Mat()
        val bordered_mat = Mat()

        // Resize image while maintaining aspect ratio
        val newSize = if (imgHeight < imgWidth) {
            // The pair is (height, width), so first is rows and second is columns.
            Pair(imgHeight * 320 / imgWidth, 320)
        } else {
            Pair(320, imgWidth * 320 / imgHeight)
        }
        Imgproc.resize(mat, out_mat, Size(newSize.second.toDouble(), newSize.first.toDouble()),1.0)

        // Calculate padding
        val (top, bottom, left, right) = if (newSize.first > newSize.second) {
            val padding = newSize.first - newSize.second
            listOf(0, 0, padding / 2, padding - (padding / 2))  // [top, bottom, left, right]
        } else {
            val padding = newSize.second - newSize.first
            listOf(padding/2 ,padding - (padding / 2), 0, 0)
        }

        // Add constant border
        Core.copyMakeBorder(out_mat, bordered_mat, top, bottom, left, right, Core.BORDER_CONSTANT, Scalar(0.0, 0.0, 0.0, 255.0))

        return bordered_mat
    }


    /**
     * Takes the letterboxed bitmap and returns a new ARGB bitmap of the same size, which
     * convertBitmapToByteBuffer then packs.
     */
    private fun normalize(bitmap: Bitmap?): Bitmap? {
        val width = bitmap!!.width
        val height = bitmap.height
        val in_mat = Mat(height, width, CvType.CV_32FC3)
        val out_mat = Mat(height, width, CvType.CV_32FC3)
        Utils.bitmapToMat(bitmap, in_mat)
        Imgproc.cvtColor(in_mat, in_mat, Imgproc.COLOR_RGBA2RGB) // change to rgb
        Core.divide(in_mat, Scalar(255.0, 255.0, 255.0), out_mat) // devide by 255
        Core.subtract(out_mat, Scalar(0.485, 0.456, 0.406), out_mat) // -mean
        Core.divide(out_mat, Scalar(0.229, 0.224, 0.225), out_mat) // /Std
        val out_bitmap =Bitmap.createBitmap(out_mat.cols(), out_mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(in_mat, out_bitmap)
        return out_bitmap
    }

    /**
     * Runs one model, then reads output tensor 1 as floats and turns it into a 320x320 grayscale
     * mask. correctCard turns that mask into a warped crop or null. The two timings are only
     * logged.
     */
    private fun tflite_inferenceandAlignment(
        tflite: InterpreterApi,
        input_buffer: ByteBuffer,
        mat: Mat?,
        original_bitmap: Bitmap?
    ): Bitmap? {
        val runTime0 = System.currentTimeMillis()
        tflite.run(input_buffer, null)
        val runTime1 = System.currentTimeMillis()
        Log.d(TAG, "time taken to run tflite_inference: ${runTime1-runTime0}")

        val processingTime0 = System.currentTimeMillis()
        val mymodel_mask: FloatArray
        val outputBuffer = tflite.getOutputTensor(1).asReadOnlyBuffer().asFloatBuffer()
        mymodel_mask = FloatArray(outputBuffer.remaining())
        outputBuffer.get(mymodel_mask)
        val mask = Mat()
        Utils.bitmapToMat(floatArrayToGrayscaleBitmap(mymodel_mask, 320, 320, false).copy(Bitmap.Config.ARGB_8888, true), mask)
        val modded_mask = correctCard(mask, mat, original_bitmap)
        val processingTime1 = System.currentTimeMillis()
        Log.d(TAG, "time taken to run post process: ${processingTime1-processingTime0}")
        return modded_mask
    }

        /**
         * Allocates 4 bytes * 3 channels * 320 * 320 = 1,228,800 bytes in native byte order. It
         * writes the pixels row by row as R, G, B floats, each divided by 255, into the range 0 to
         * 1.
         */
        private fun convertBitmapToByteBuffer(bitmap: Bitmap?): ByteBuffer? {
            val BATCH_SIZE = 1
            val PIXEL_SIZE = 3
            val imageSTD = 255
            val IMAGE_X = 320
            val IMAGE_Y = 320

            val byteBuffer =
                ByteBuffer.allocateDirect(4 * BATCH_SIZE * PIXEL_SIZE * IMAGE_X * IMAGE_Y)
            byteBuffer.order(ByteOrder.nativeOrder())
            val intValues = IntArray(IMAGE_X * IMAGE_Y)


            // Scaling to 320x320 makes the pixel count match intValues whatever the input size.
            val scaledbitmap = Bitmap.createScaledBitmap(bitmap!!, IMAGE_X, IMAGE_Y, true)

            scaledbitmap.getPixels(intValues, 0, scaledbitmap.width, 0, 0, scaledbitmap.width, scaledbitmap.height)
            var pixel = 0
            for (i in 0 until IMAGE_X) {
                for (j in 0 until IMAGE_Y) {
                    val pixelValue  = intValues[pixel++]
                    var valf: Float =  (pixelValue shr 16 and 0xFF) / imageSTD.toFloat()
                    byteBuffer.putFloat(valf)
                    valf = (pixelValue shr 8 and 0xFF) / imageSTD.toFloat()
                    byteBuffer.putFloat(valf)
                    valf = (pixelValue shr 0 and 0xFF) / imageSTD.toFloat()
                    byteBuffer.putFloat(valf)
                }
            }
            return byteBuffer
        }

    /**
     * Reverses the letterbox from preprocessInput using the 832x640 mat's size. That gives newW
     * 320, newH 246 and padding 37, so the Rect is (0, 37, 320, 246). The result is a submat view
     * that shares data with the mask.
     */
    private fun fixCardMask(mymodel_mask: Mat, mat: Mat?): Mat {
        val img_orgw = mat!!.width()
        val img_orgh = mat.height()

        /////resize the image to (320, 320)  dontchange the aspect ratio///////////////////////////////////////////
        val newW: Int
        val newH: Int
        if (img_orgh < img_orgw) {
            newW = 320
            newH = img_orgh * 320 / img_orgw
        } else {
            newH = 320
            newW = img_orgw * 320 / img_orgh
        }

        /////crop the image to be centered all the time//////////////////////////////////////////
        val finalmat: Mat
        if (newH > newW) {
            val padding = (newH - newW) / 2
            // Tall images were padded at the left and right, so the crop window shifts along x
            // instead.
            finalmat = Mat(mymodel_mask, org.opencv.core.Rect(padding, 0, newW, newH))
        } else {
            val padding = (newW - newH) / 2
            finalmat = Mat(mymodel_mask, org.opencv.core.Rect(0, padding, newW, newH))
        }

        return finalmat
    }
    /**
     * Maps the model mask back onto the original photo and finds the card outline. It returns null
     * when the thresholded mask has no contours.
     */
    private fun correctCard(mymodel_mask128: Mat?, mat3: Mat?, originalBitmap: Bitmap?): Bitmap? {

        val runTime0 = System.currentTimeMillis()
        val original_bitmap = Mat()
        Utils.bitmapToMat(originalBitmap!!.copy(Bitmap.Config.ARGB_8888, true), original_bitmap)
        val out_mat = Mat()
        val img_orgw = original_bitmap.width()
        val img_orgh = original_bitmap.height()

        ////Resize Mask to the original image size/////////////////////////////////////////////////////////
        val mask = fixCardMask(mymodel_mask128!!, mat3)
        // Scales the unpadded mask to the original photo's pixel size, so contour points are in
        // photo coordinates.
        Imgproc.resize(mask, out_mat, Size(img_orgw.toDouble(), img_orgh.toDouble()),1.0)


        //Thresholding
        Imgproc.cvtColor(out_mat, mask, Imgproc.COLOR_BGRA2GRAY) // change to gray
        // TOZERO sets values of 130 or below to 0 and keeps higher values, so only confident mask
        // pixels form contours.
        Imgproc.threshold(mask, mask, 130.0, 255.0, Imgproc.THRESH_TOZERO)

        //Getting the contours
        val hierarchy = Mat()
        val contours: List<MatOfPoint> = ArrayList()
        Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        //Iterate over all contours and find the one with the largest area
        var max_size = 0.0
        var max_index = 0
        if (contours.size == 0) return null
        // The largest area wins. On ties the first contour is kept because the comparison is
        // strict.
        for (i in contours.indices) {
            val size = Imgproc.contourArea(contours[i])
            if (max_size < size) {
                max_size = size
                max_index = i
            }
        }

        //Getting the largest contour (probably card)
        val dst2f = MatOfPoint2f(*contours[max_index].toArray())
        var peri = Imgproc.arcLength(dst2f, true)
        val arrayDst = MatOfPoint2f()
        // Epsilon is 10% of the perimeter, so a perimeter of 2000 allows 200 pixels of deviation.
        // This collapses the outline to a few corners.
        Imgproc.approxPolyDP(dst2f, arrayDst, .1 * peri, true)

        val runTime1 = System.currentTimeMillis()
        Log.d(TAG, "approx: ${arrayDst.toArray().size}")
        Log.d(TAG, "time taken to correctCard part 1: ${runTime1-runTime0}")

        //Get the Bitmap by perspective transforming the original image given the card points
        return perspectiveTransform(original_bitmap, arrayDst)
    }
    /**
     * Needs at least four polygon points. Only the two smallest-y and two largest-y points are
     * used, and any others are ignored.
     */
    private fun perspectiveTransform(mat: Mat?, dst: MatOfPoint2f?): Bitmap? {
        Log.d(TAG, "perspectiveTransform")

        val array = dst!!.toArray()
        if (array.size < 4) return null
        val unsortedY = arrayOfNulls<Double>(array.size)
        var counter = 0
        for (item in array) {
            unsortedY[counter++] = item.y
        }

        //Sort the points of the contour based on Y coordinates
        val comparator = ArrayIndexComparator(unsortedY)
        // The indexes are sorted with a comparator built from the y values, so indexes[0] points
        // to the smallest y.
        val indexes = comparator.createIndexArray()
        Arrays.sort(indexes, comparator)

        //Get the lowest 2 and the highest 2 points (Y coordinates)
        var bottom1 = array[indexes[0]]
        var bottom2 = array[indexes[1]]
        var top1 = array[indexes[array.size - 1]]
        var top2 = array[indexes[array.size - 2]]

        //Sort the lowest 2 and highest 2 points based on the X coordinates
        if (bottom1.x > bottom2.x) { //Swapping the contents of x1 and x2
            val temp = bottom1
            bottom1 = bottom2
            bottom2 = temp
        }
        if (top1.x > top2.x) {
            val temp = top1
            top1 = top2
            top2 = temp
        }

        //Get the longest sides to size the output
        val w1 = distance(top1, top2)
        val w2 = distance(bottom1, bottom2)


        val h1 = distance(bottom1, top1)
        val h2 = distance(bottom2, top2)
        val maxWidth = Math.max(w1, w2)
        val maxHeight = Math.max(h1, h2)

        //Applying the perspective correction
        val src_mat = MatOfPoint2f(bottom1, bottom2, top2, top1)
        val dst_mat = MatOfPoint2f(
            org.opencv.core.Point(0.0, 0.0),
            org.opencv.core.Point(maxWidth - 1, 0.0),
            org.opencv.core.Point(maxWidth - 1, maxHeight - 1),
            org.opencv.core.Point(0.0, maxHeight - 1)
        )
        val transMatCorrect = Imgproc.getPerspectiveTransform(src_mat, dst_mat)
        val out_mat = Mat()
        Imgproc.warpPerspective(mat, out_mat, transMatCorrect, Size(maxWidth, maxHeight))

        //Getting the Bitmaps
        val out_bitmap = Bitmap.createBitmap(out_mat.cols(), out_mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(out_mat, out_bitmap)
        return out_bitmap

    }

    /**
     * Straight-line distance between two points.
     */
    private fun distance(p1: org.opencv.core.Point, p2: org.opencv.core.Point): Double {
        val a = p2.x - p1.x
        val b = p2.y - p1.y
        return Math.sqrt(a * a + b * b)
    }

    /**
     * Copies to a mutable ARGB_8888 bitmap before conversion and stretches to exactly 832x640.
     */
    private fun resizeInputImage(original_bitmap: Bitmap?): Mat {
       val in_mat = Mat()
       val out_mat = Mat()
       Utils.bitmapToMat(original_bitmap!!.copy(Bitmap.Config.ARGB_8888, true), in_mat)
       Imgproc.resize(in_mat, out_mat, Size(832.0, 640.0),1.0)
       return out_mat
    }

    /**
     * Min-max scales the floats to 0..255 and writes each one as gray with full alpha. With min
     * 0.1 and max 0.9, a value of 0.5 becomes 127.
     */
    fun floatArrayToGrayscaleBitmap(floatArray: FloatArray, width: Int, height: Int, invert: Boolean = false): Bitmap {
        // Create an empty Bitmap
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val byteBuffer = ByteBuffer.allocate(width * height * 4)

        // For an empty array, these defaults give a range of 1.
        val maxVal = floatArray.maxOrNull() ?: 1f
        val minVal = floatArray.minOrNull() ?: 0f
        val range = maxVal - minVal

        // Normalize or invert float values to 0-255 byte range
        val normalize: (Float) -> Byte = when (invert) {
            // toByte keeps the low 8 bits, so 200 is stored as -56 but reads back as 200 in the
            // pixel.
            true -> { value -> (255f - ((value - minVal) / range * 255)).toInt().toByte() }  // Invert
            false -> { value -> ((value - minVal) / range * 255).toInt().toByte() }  // Regular normalization
        }

        // Write each float as an ARGB value
        for ((i, value) in floatArray.withIndex()) {
            val byteValue = normalize(value)
            // Absolute puts leave the buffer position at 0, so copyPixelsFromBuffer reads from the
            // start.
            byteBuffer.put(i * 4, byteValue) // R
            byteBuffer.put(i * 4 + 1, byteValue) // G
            byteBuffer.put(i * 4 + 2, byteValue) // B
            byteBuffer.put(i * 4 + 3, 0xFF.toByte()) // A (Full opacity)
        }

        // Set the byte buffer into the bitmap
        bitmap.copyPixelsFromBuffer(byteBuffer)

        return bitmap
    }

}
