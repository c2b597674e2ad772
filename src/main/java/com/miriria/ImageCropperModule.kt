/*
 * Wraps on-device card and slab image processing as a React Native module. Construction loads
 * three TFLite models, and cropImage decodes an image file, applies its EXIF rotation and hands
 * the bitmap, classification and slab flag to a CardSegmentation task. The task reports back
 * through processFinish, which JPEG-encodes up to three bitmaps to Base64 and resolves the
 * caller's promise with a map. The private OpenCV helpers letterbox an image to a 320 square, crop
 * a model mask back to the unpadded region, take the largest mask contour as a quadrilateral and
 * warp it flat. The promise and encoded-string fields are shared state, reset or reassigned on
 * each result.
 */
package com.miriria

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import kotlin.math.sqrt
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.InterpreterFactory
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * Implements TaskDelegate so that processFinish can serve as the result callback, though cropImage
 * passes a lambda that sets promise before calling it.
 */
class ImageCropperModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TaskDelegate {

  /**
   * Read by inferenceforSlab, so it must be assigned before that runs, because reading an
   * unassigned lateinit property throws.
   */
  lateinit var tflite: InterpreterApi
  private lateinit var tflite_classifier: InterpreterApi
  private lateinit var tflite_Card: InterpreterApi
  private lateinit var tflite_slabCard: InterpreterApi
  private lateinit var cardClassifier: CardClassifier
  /**
   * Reassigned by the cropImage delegate lambda just before processFinish reads it, so it always
   * holds the promise of the result being delivered.
   */
  lateinit var promise: Promise
  lateinit var slabCropPromise: Promise
  lateinit var slabTextExtractPromise: Promise
  var tStart = System.currentTimeMillis()
  var TAG = "image-cropper"
  /**
   * Index order must match the classifier's output vector, and the size (11) sets the output
   * buffer length in inferenceforSlab.
   */
  var slab_label = arrayOf("BCCG", "BGS", "CGC", "CSG", "GMA", "HGA", "ISA", "NOT_SLAB", "PSA", "RCG", "SGC")
  var classification : String ?= null
  /**
   * These three are cleared at the start of each processFinish, so an image that fails to encode
   * is sent as null instead of a previous result.
   */
  var encodedImg: String? = null
  var fullEncodedImg: String? = null
  var slabEncodedImg: String? = null
  var slabLabel: String? = null

  companion object {
    init {
      // Runs once when the companion is first initialised, loading the OpenCV native library that
      // every Mat and Imgproc call below depends on.
      if (OpenCVLoader.initDebug()) {
        Log.d("Check", "OpenCv configured successfully")
      } else {
        Log.d("Check", "OpenCv NOT configured successfully")
      }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun assetFilePath(context: Context?, assetName: String?): String? {
      val file = File(context!!.filesDir, assetName)
      if (file.exists() && file.length() > 0) {
        return file.absolutePath
      }
      context.assets.open(assetName!!).use { `is` ->
        FileOutputStream(file).use { os ->
          val buffer = ByteArray(4 * 1024)
          var read: Int
          // Copies in 4 KiB chunks until read returns -1 at end of stream.
          while (`is`.read(buffer).also { read = it } != -1) {
            os.write(buffer, 0, read)
          }
          os.flush()
        }
        return file.absolutePath
      }
    }
  }

  init {
    try {
      // Memory-maps the model assets; if any is missing, the IOException is only logged and the
      // lateinit model fields stay unset, so later use of them throws.
      val model = FileUtil.loadMappedFile(reactApplicationContext, "all_freezed_slab_class.tflite")
      val Cardmodel = FileUtil.loadMappedFile(reactApplicationContext, "model_float32.tflite")
      val SlabModel = FileUtil.loadMappedFile(reactApplicationContext, "slab_model_float32.tflite")
      val gpuDelegate = GpuDelegate()
      // This first GpuDelegate is bound only to the card model's interpreter.
      val options: Interpreter.Options = Interpreter.Options().addDelegate(gpuDelegate)
      // The classifier runs with default options, and each segmentation model gets its own GPU
      // delegate, as a delegate serves only one interpreter.
      tflite_classifier = InterpreterFactory().create(model, InterpreterApi.Options())
      tflite_Card = InterpreterFactory().create(Cardmodel, options)
      tflite_slabCard = InterpreterFactory().create(SlabModel, Interpreter.Options().addDelegate(GpuDelegate()))
      cardClassifier = CardClassifier(tflite_classifier)
    } catch (e: IOException) {
      Log.e(TAG, "Error reading assets", e)
      Log.e("image-cropper", "Issue loading android model")
    }
  }

  override fun getName(): String {
    return "ImageCropperModule"
  }

  /**
   * Runs once per segmentation result and turns it into the map that JavaScript receives.
   */
  override fun processFinish(response: CardSegmentationResponse) {
    encodedImg = null
    slabEncodedImg = null
    fullEncodedImg = null
    // Slot order: bitmaps[0] is the card crop, [1] the slab crop and [2] the full image;
    // textArrays[0] is card text and [1] slab text.
    var bitmap = response.bitmaps[2]
    var cardBitmap = response.bitmaps[0]
    var slabBitmap = response.bitmaps[1]
    val detectedLabel = response.cardType
    var slabTextArray = response.textArrays[1]
    var textArray = response.textArrays[0]

    // Images are encoded only on success; otherwise every image key is null, but the label and
    // both text arrays are still sent.
    if (response.errorCode == ErrorCode.SEGMENTATION_SUCCESS) {
        try{
            val baos = ByteArrayOutputStream()
            // A null full image throws here before the card is encoded, so the catch leaves all
            // three images null; a null card crop leaves only fullImage set.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            val fullImageBytes = baos.toByteArray()
            fullEncodedImg = Base64.encodeToString(fullImageBytes, Base64.DEFAULT)

            val baos2 = ByteArrayOutputStream()
            cardBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, baos2)
            val imageBytes = baos2.toByteArray()
            encodedImg = Base64.encodeToString(imageBytes, Base64.DEFAULT)

            if (slabBitmap != null) {
                val baos3 = ByteArrayOutputStream()
                slabBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos3)
                val slabImageBytes = baos3.toByteArray()
                slabEncodedImg = Base64.encodeToString(slabImageBytes, Base64.DEFAULT)
            }
        } catch (e: Exception){
            Log.e(TAG, "possibly null card crop")
        }
    }
    // putString with a null value stores a JS null under that key, so the key set stays the same
    // on every path.
    val conversion = WritableNativeMap()
    conversion.putString("image", encodedImg)
    conversion.putString("slab_image", slabEncodedImg)
    conversion.putString("slabLabel", detectedLabel)
    conversion.putArray("slabText", slabTextArray)
    conversion.putArray("text", textArray)
    conversion.putString("fullImage", fullEncodedImg)
    // The promise is always resolved, never rejected, so callers detect failure by null image
    // fields.
    promise.resolve(conversion)
  }

  @ReactMethod
  fun cropImage(imgPath: String, cardClassification: String, isSlab:String, promise: Promise) {
    Log.i("image-cropper", "Cropping image")
    Log.i(TAG, "classification = $cardClassification")
    // Load the image
    val myOptions = BitmapFactory.Options()
    // Turning off density scaling keeps the bitmap at the file's pixel size.
    myOptions.inScaled = false
    var inBitmap = BitmapFactory.decodeFile(imgPath, myOptions)
    try {
      val exif = ExifInterface(imgPath)
      val exifOrientation: Int = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
      )
      Log.d("EXIF", "Exif: $exifOrientation")
      val matrix = Matrix()
      // Only the three rotation tags change the matrix; flipped or transposed orientations leave
      // it as the identity, so the bitmap keeps its pixel orientation.
      if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
        matrix.postRotate(90f)
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
        matrix.postRotate(180f)
      } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
        matrix.postRotate(270f)
      }
      // The filter flag makes the rotation use bilinear sampling; a failure here is caught and the
      // unrotated bitmap is used.
      inBitmap = Bitmap.createBitmap(
        inBitmap,
        0,
        0,
        inBitmap.width,
        inBitmap.height,
        matrix,
        true
      )
    } catch(e:Exception) {
      println("Error creating map and orientation")
    }
    Log.d(TAG, "isslab" + isSlab)
    val userInput: Int
    // Only the exact string "false" selects userInput 0; any other value gives -1.
    if (isSlab == "false") {
      Log.d(TAG, "isslab is false")
      userInput = 0
    } else {
      userInput = -1
    }

    Log.d(TAG, "user input $userInput")
    CardSegmentation(
      // Each request's task hands its result to processFinish with that request's own promise.
      TaskDelegate { response -> this.promise = promise; processFinish(response) },
        tflite_Card,
        tflite_slabCard,
        cardClassifier,
      userInput,
    ).execute(inBitmap, cardClassification)
   }

  /**
   * Opens a read-only descriptor through the content resolver and decodes from it, returning null
   * when opening fails with an IOException.
   */
  private fun uriToBitmap(uri: Uri): Bitmap? {
    try {
      val parcelFileDescriptor = reactApplicationContext.contentResolver.openFileDescriptor(uri, "r")
      val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
      val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
      parcelFileDescriptor.close()
      return image
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null
  }

  /**
   * Converts RGBA to BGR, resizes to exactly imgW by imgH without keeping the aspect ratio, scales
   * every channel by norm and converts back to an ARGB bitmap.
   */
  private fun normalize(bitmap: Bitmap, imgW: Int, imgH: Int, norm: Double, zeroCenter: Double): Bitmap {
    val imgCw = bitmap.width
    val imgCh = bitmap.height
    var mat2 = Mat(imgCh, imgCw, CvType.CV_32FC3)
    var mat2_scaled = Mat(imgCh, imgCw, CvType.CV_32FC3)
    Utils.bitmapToMat(bitmap, mat2)
    // Convert Mat object to 3 channel BGR Mat object
    Imgproc.cvtColor(mat2, mat2, Imgproc.COLOR_RGBA2BGR)
    // The explicit size takes precedence, so the 1.0 scale factor has no effect.
    Imgproc.resize(mat2, mat2, Size(imgW.toDouble(), imgH.toDouble()), 1.0)

    // put norm value for each of the 3 channels
    Core.multiply(mat2, Scalar(norm, norm, norm), mat2_scaled)
    val bitmap2 = Bitmap.createBitmap(mat2_scaled.cols(), mat2_scaled.rows(), Bitmap.Config.ARGB_8888)
    Utils.matToBitmap(mat2_scaled, bitmap2)
    return bitmap2
  }

  private fun RotateBitmap(source: Bitmap, angle: Float): Bitmap? {
    val matrix = Matrix()
    matrix.postRotate(angle)
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
  }

  /**
   * Normalizes the bitmap to 224 by 224, runs the tflite classifier and returns the label at the
   * highest score; for example, scores peaking at index 1 return slab_label[1].
   */
  private fun inferenceforSlab(bitmap1: Bitmap, mask: Bitmap): String {
    val inputImageBuffer2: TensorImage
    val mean_standard = 0f
    val tensorImageType: DataType = DataType.FLOAT32

    val inputSize = 224
    val norm = 0.0039
    val normalized = normalize(bitmap1, inputSize, inputSize, norm, mean_standard.toDouble())

    val imageProcessor = ImageProcessor.Builder()
      .build()
    inputImageBuffer2 = TensorImage(tensorImageType)
    inputImageBuffer2.load(normalized)
    val processedImage2 = imageProcessor.process(inputImageBuffer2)
    // One row with a score for each label.
    val outputBuffer = TensorBuffer.createFixedSize(intArrayOf(1, slab_label.size), DataType.FLOAT32)
    val startTime = System.currentTimeMillis()

    tflite.run(processedImage2.buffer, outputBuffer.buffer)
    val outputArray = outputBuffer.floatArray
    Log.d(TAG,"inference ran..."+outputArray);
    // largest followed by findIndex yields the first index holding the maximum, so ties go to the
    // lower index.
    val mx = largest(outputArray)
    val output = findIndex(outputArray, mx)
    val endTime = System.currentTimeMillis()
    println("########### time --------  :   " + (endTime - startTime))

    return slab_label[output]
  }

  /**
   * Throws on a null array via the !! operator and on an empty array at index 0.
   */
  private fun largest(arr: FloatArray?): Float {
    var i: Int
    var max: Float = arr!![0]
    i = 1
    while (i < arr.size) {
      if (arr[i] > max) max = arr[i]
      ++i
    }
    return max
  }

  /**
   * Returns -1 for a null array or a missing value; exact float equality is enough when t was read
   * from the same array.
   */
  fun findIndex(arr: FloatArray?, t: Float): Int {
    if (arr == null) return -1
    val len = arr.size
    var i = 0
    while (i < len) {
      if (arr[i] == t) return i
      ++i
    }
    return -1
  }

  // Function to preprocess image for tflite model
  private fun preprocessInput(src: Mat): Mat {
    val rows = src.height()
    val cols = src.width()
    var maxSize = 320
    var resize_w = 0
    var resize_h = 0
    if (rows < cols) {
      resize_h = maxSize * rows / cols
      resize_w = maxSize
    } else {
      resize_w = maxSize * cols / rows
      resize_h = maxSize
    }

    // Resize src to dst
    var dst = Mat()
    var img = Mat()
    Imgproc.resize(src, dst, Size(resize_w.toDouble(), resize_h.toDouble()), 1.0)
    val valueTop: Int
    val valueBottom: Int
    val valueLeft: Int
    val valueRight: Int
    if (resize_h > resize_w) {
      valueLeft = (resize_h - resize_w) / 2
      // The bottom or right side takes the leftover pixel when the padding total is odd, e.g. a
      // total of 5 gives 2 before and 3 after.
      valueRight = resize_h - resize_w - valueLeft
      valueTop = 0
      valueBottom = 0
    } else {
      valueTop = (resize_w - resize_h) / 2
      valueBottom = resize_w - resize_h - valueTop
      valueLeft = 0
      valueRight = 0
    }
    // Pad to a square with a constant border
    Core.copyMakeBorder(
      dst, img, valueTop, valueBottom, valueLeft, valueRight, Core.BORDER_CONSTANT, Scalar(0.0, 0.0, 0.0, 255.0))
    return img
  }

  /**
   * Reverses preprocessInput's padding by recomputing the same resize size from imgsrc and
   * cropping that centred region from the mask; the mask must be at least 320 square or the crop
   * Rect falls outside it and throws.
   */
  private fun fixCardMask(mask: Mat, imgsrc: Mat): Mat {
    val width = imgsrc.width()
    val height = imgsrc.height()
    // Calculate aspect ratio and resize dimensions
    var maxSize = 320
    val resizeH: Int
    val resizeW: Int
    if (height < width) {
      // Same integer arithmetic as preprocessInput, so a 1000 by 600 source gives Rect(0, 64, 320,
      // 192), matching the 64-row top padding.
      resizeH = maxSize * height / width
      resizeW = maxSize
    } else {
      resizeW = maxSize * width / height
      resizeH = maxSize
    }

    // Crop center of the mask

    // If resizeH > resizeW, crop from the center in the width dimension
    val cropped: Mat
    if (resizeH > resizeW) {
      val extraW = (resizeH - resizeW) / 2
      val cropRegion = Rect(extraW, 0, resizeW, resizeH)
      cropped = Mat(mask, cropRegion)
    } else {
      // Crop from the center in the height dimension
      val extraH = (resizeW - resizeH) / 2
      val cropRegion = Rect(0, extraH, resizeW, resizeH)
      cropped = Mat(mask, cropRegion)
    }
    return cropped
  }

  /**
   * Crops and upscales the mask to the photo's size, keeps the largest bright region, simplifies
   * its outline to a polygon and warps the photo by that polygon's corners.
   */
  private fun correctCard(scaledMaskF: Mat, imgsrc: Mat, bitmap2: Bitmap): Bitmap {
    val myBitmap32 = bitmap2.copy(Bitmap.Config.ARGB_8888, true)
    var mat = Mat()
    Utils.bitmapToMat(myBitmap32, mat)

    var dst_gray = Mat()
    val mask = fixCardMask(scaledMaskF, imgsrc)
    // scale up mask to  image level
    val w = mat.width()
    val h = mat.height()
    val scaledMask = Mat()
    Imgproc.resize(mask, scaledMask,
      Size(w.toDouble(), h.toDouble()), 1.0
    )
    // Assumes a four-channel mask; cvtColor throws for another channel count.
    Imgproc.cvtColor(scaledMask, dst_gray, Imgproc.COLOR_BGRA2GRAY)
    // TOZERO keeps values above 150 and zeroes the rest, so faint mask edges drop out before
    // contour search.
    Imgproc.threshold(dst_gray, dst_gray, 150.0, 255.0, Imgproc.THRESH_TOZERO)
    val contours: MutableList<MatOfPoint> = ArrayList()
    val b = Mat()

    Imgproc.findContours(dst_gray, contours, b, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
    var resarea = 0.0
    var rescnt = 0
    for (i in contours.indices) {
      val area = Imgproc.contourArea(contours[i])
      if (resarea < area) {
        resarea = area
        rescnt = i
      }
    }
    // If no contour is found, contours is empty and this index throws.
    val countour = contours[rescnt]
    val countourMatOfPoint2f = MatOfPoint2f(*countour.toArray())
    val epsilon = Imgproc.arcLength(countourMatOfPoint2f, true)
    val approx = MatOfPoint2f()
    // A tolerance of 10% of the perimeter collapses a rounded card outline to a few corner points.
    Imgproc.approxPolyDP(countourMatOfPoint2f, approx, 0.1 * epsilon, true)
    val pointsList: Array<Point> = approx.toArray()
    Log.d(TAG, "approx: " + pointsList.size)
    return perspectiveTransform(mat, approx)
  }

  /**
   * Stretches the image to 832 by 640 without keeping its aspect ratio.
   */
  private fun resizeInputImage(image: Bitmap): Mat
  {
    var resizedLabelImg = Mat()
    val myBitmap32 = image.copy(Bitmap.Config.ARGB_8888, true)
    var mat2 = Mat()
    Utils.bitmapToMat(myBitmap32, mat2)

    var inputWidth = 832.0
    var inputHeight = 640.0

    Imgproc.resize(mat2, resizedLabelImg, Size(inputWidth, inputHeight), 1.0)
    return resizedLabelImg
  }

  /**
   * Treats the two lowest-y points as the top edge and the two highest-y points as the bottom
   * edge, so any middle points from approxPolyDP are ignored and at least four points are needed
   * for four distinct corners.
   */
  private fun perspectiveTransform(src: Mat, corners: MatOfPoint2f): Bitmap {
    Log.d(TAG,"perspectiveTransform")
    // Convert corners to a list of points
    val cornerPoints = corners.toArray()

    // Sort corner points based on their y values
    val yValues = Array(cornerPoints.size) { i -> cornerPoints[i].y }
    val comparator = ArrayIndexComparator(yValues)
    val indexes = comparator.createIndexArray()
    Arrays.sort(indexes, comparator)

    // Extract the four corner points
    var tl = cornerPoints[indexes[0]]
    var tr = cornerPoints[indexes[1]]
    // The last index has the largest y, so it is taken as a bottom corner and the swap below fixes
    // left and right.
    var bl = cornerPoints[indexes[cornerPoints.size - 1]]
    var br = cornerPoints[indexes[cornerPoints.size - 2]]

    // Order each pair from left to right
    if (tl.x > tr.x) {
      val temp = tr
      tr = tl
      tl = temp
    }
    if (bl.x > br.x) {
      val temp = bl
      bl = br
      br = temp
    }

    // Calculate the distances between corner points to determine the size of the output image
    val bodyLength = distance(bl, br)
    val headLength = distance(tl, tr)
    val wingSpan1 = distance(tr, br)
    val wingSpan2 = distance(tl, bl)

    // Calculate the width and height of the output image
    val outputWidth = maxOf(bodyLength, headLength)
    val outputHeight = maxOf(wingSpan1, wingSpan2)

    // Define the source points for the perspective transformation
    val srcPoints = arrayOf(tl, tr, br, bl)
    val sourcePoints = MatOfPoint2f(*srcPoints)

    // Define the destination points for the perspective transformation
    val destinationPoints = MatOfPoint2f(
      Point(0.0, 0.0),
      Point(outputWidth - 1, 0.0),
      Point(outputWidth - 1, outputHeight - 1),
      Point(0.0, outputHeight - 1)
    )

    // Compute the perspective transformation matrix
    val perspectiveMatrix = Imgproc.getPerspectiveTransform(sourcePoints, destinationPoints)

    // Apply the perspective transformation
    val dst = Mat()
    Imgproc.warpPerspective(src, dst, perspectiveMatrix, Size(outputWidth, outputHeight))

    // Convert the transformed Mat to a Bitmap
    val bitmap = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888)
    Utils.matToBitmap(dst, bitmap)
    return bitmap
  }



  private fun distance(a: Point, b: Point): Double {
    val dx = a.x - b.x
    val dy = a.y - b.y
    return sqrt(dx * dx + dy * dy)
  }

  private fun displayImage(src: Mat) {
    // Convert the Mat object to a Bitmap
    val bitmap = Bitmap.createBitmap(src.cols(), src.rows(), Bitmap.Config.ARGB_8888)
    Utils.matToBitmap(src, bitmap)
  }
  /**
   * Adds transparent black borders of one fifth of the height above and below and one fifth of the
   * width on each side; a 1000 wide, 500 high image becomes 1400 by 700.
   */
  private fun padInputImage(image: Bitmap): Mat{
    var resizeImg = Mat()
    val myBitmap32 = image.copy(Bitmap.Config.ARGB_8888, true)
    var mat2 = Mat()
    Utils.bitmapToMat(myBitmap32, mat2)

    var padRows = mat2.height() / 5
    var padCols = mat2.width() / 5
    Core.copyMakeBorder(mat2, resizeImg, padRows, padRows, padCols, padCols, Core.BORDER_CONSTANT, Scalar(0.0,0.0,0.0,0.0))
    return resizeImg
  }

  // Function to convert a 1D float array to a grayscale Bitmap
  fun floatArrayToGrayscaleBitmap(floatArray: FloatArray, width: Int, height: Int, invert: Boolean): Bitmap {
    // Create a new Bitmap with the given width and height
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    // Create a new ByteBuffer with the required capacity
    val buffer = ByteBuffer.allocate(width * height * 4)

    // Get the minimum and maximum values of the float array
    val maxVal = floatArray.maxOrNull() ?: 1f
    // For an empty array these defaults give a range of 1, and nothing is written.
    val minVal = floatArray.minOrNull() ?: 0f

    // Normalize the float array to the range of [0, 255]
    val range = maxVal - minVal

    val normalize: (Float) -> Byte = if (!invert) {
      { (255 * ((it - minVal) / range)).toInt().toByte() }
    } else {
      { (255 - 255 * ((it - minVal) / range)).toInt().toByte() }
    }

    // Set the pixels of the ByteBuffer with the normalized values
    floatArray.indices.forEach { i ->
      val value = normalize(floatArray[i])
      // ARGB_8888 stores bytes in R, G, B, A order, so the fourth byte is alpha; an array longer
      // than width times height makes these puts throw.
      buffer.put(i * 4, value)
      buffer.put(i * 4 + 1, value)
      buffer.put(i * 4 + 2, value)
      buffer.put(i * 4 + 3, 255.toByte())
    }

    // Copy the ByteBuffer into the Bitmap
    bitmap.copyPixelsFromBuffer(buffer)

    return bitmap
  }

}
