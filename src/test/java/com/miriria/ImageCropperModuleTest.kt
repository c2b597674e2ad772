/*
 * Robolectric tests that drive ImageCropperModule the way a React Native host would: the module
 * comes from the package, cropImage is called with a promise, and the main looper is pumped until
 * the promise is settled. The settled WritableNativeMap is flattened into plain maps and lists,
 * whose keys the tests check (image, fullImage, slab_image, text, slabText, slabLabel). cardPhoto
 * draws a light card on a dark table so that its edges stand out, with printed lines for the text
 * checks or a single mark for the orientation checks.
 */
package com.miriria

import android.media.ExifInterface
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

/** The module as the React Native host gets it: from the package, by its name. */
fun moduleFromHost() = ImageCropperPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
  .single { it.name == "ImageCropperModule" } as ImageCropperModule

/** Runs the main looper, where the module settles its promises, until [done] or a minute has passed. */
fun idleMainLooperUntil(done: () -> Boolean) {
  // A timeout ends the loop quietly, and the caller then fails when it casts the still-null
  // result.
  val deadline = System.currentTimeMillis() + 60_000
  while (!done() && System.currentTimeMillis() < deadline) {
    // Runs the tasks that are posted to the main looper; without this the promise is never
    // settled, and the short sleep leaves time for work done off that thread.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
}

/** Calls cropImage as the React Native host does: through the package, and waits for the promise. */
fun cropWithHost(path: String, version: String, isSlab: String): Map<String, Any?> {
  var result: Any? = null
  // The stub Promise has only resolve, so the lambda keeps whatever value the module resolves
  // with.
  moduleFromHost().cropImage(path, version, isSlab, Promise { result = it })
  // A promise resolved with null looks unsettled here, so the loop waits out the full minute.
  idleMainLooperUntil { result != null }
  // toHashMap turns nested arrays into lists, so the tests can compare them with plain Kotlin
  // lists.
  return (result as WritableNativeMap).toHashMap()
}

/**
 * The MIME decoder allows line breaks inside the encoded text, which the basic decoder rejects.
 */
fun decodeImage(base64: Any?): BufferedImage = ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64 as String)))

@RunWith(RobolectricTestRunner::class)
class ImageCropperModuleTest {
  // Gives each test a fresh folder; because cardPhoto always writes photo.jpg, a test may call it
  // only once, or newFile throws.
  @get:Rule val folder = TemporaryFolder()

  // The same labels, in the same order, as CardClassifier's.
  private val labels = listOf("BCCG", "BGS", "CGC", "CSG", "GMA", "HGA", "ISA", "NOT_SLAB", "PSA", "RCG", "SGC")

  /** An 800x600 photo of a light 300x420 card on a dark table, turned by [angle] degrees, with two lines of large dark print or a dark [mark] at its top left. */
  private fun cardPhoto(angle: Double = 0.0, mark: Boolean = false): String {
    val image = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(35, 35, 40)
    g.fillRect(0, 0, 800, 600)
    // The turn is about 400,300, the card's centre, so even at 12 degrees the card stays well
    // inside the frame.
    g.rotate(Math.toRadians(angle), 400.0, 300.0)
    g.color = Color(245, 245, 240)
    g.fillRect(250, 90, 300, 420)
    g.color = Color.BLACK
    if (mark) {
      // The mark covers 25 to 85 px from the card's top-left corner, that is fractions 0.083 to
      // 0.283 of the width and 0.06 to 0.2 of the height, which the darkAt points in the
      // orientation tests fall inside.
      g.fillRect(275, 115, 60, 60)
    } else {
      // Large bold print so that the recognizer reads both lines, in this top-to-bottom order.
      g.font = Font(Font.SANS_SERIF, Font.BOLD, 56)
      g.drawString("HELLO", 290, 190)
      g.drawString("CARD 42", 270, 430)
    }
    g.dispose()
    val file = folder.newFile("photo.jpg")
    // JPEG is lossy, so the checks allow 20 px of slack in size and use a loose darkness
    // threshold.
    ImageIO.write(image, "jpg", file)
    return file.path
  }

  @Suppress("UNCHECKED_CAST")
  private fun lines(result: Map<String, Any?>, key: String) = result[key] as List<Any?>

  @Test
  fun packageHandsOverTheModuleWithItsModelsLoaded() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    assertTrue(ImageCropperPackage().createViewManagers(context).isEmpty())
    val result = cropWithHost(cardPhoto(), "magic", "false")
    assertNotNull(result["image"])
  }

  @Test
  fun cardPhotoGivesTheUprightPhotoAndTheCardCut() {
    // Without an EXIF orientation the full image keeps its 800x600 size, and the cut must come
    // within 20 px of the card's 300x420.
    val result = cropWithHost(cardPhoto(), "other", "false")
    val full = decodeImage(result["fullImage"])
    assertEquals(800 to 600, full.width to full.height)
    val card = decodeImage(result["image"])
    assertEquals(300.0, card.width.toDouble(), 20.0)
    assertEquals(420.0, card.height.toDouble(), 20.0)
  }

  @Test
  fun magicVersionReadsTheCardLinesAndOthersReadNone() {
    val path = cardPhoto()
    assertEquals(listOf("HELLO", "CARD 42"), lines(cropWithHost(path, "magic", "false"), "text"))
    // "magic" reads the two lines, while "pokemon" gives an empty list rather than a missing key.
    assertEquals(emptyList<Any>(), lines(cropWithHost(path, "pokemon", "false"), "text"))
  }

  @Test
  fun slabGivesTheClassifiersLabelTheSlabCutAndPlacedLines() {
    val result = cropWithHost(cardPhoto(), "other", "true")
    assertTrue(result["slabLabel"] in labels)
    assertNotEquals("NOT_SLAB", result["slabLabel"])
    assertNotNull(result["slab_image"])
    @Suppress("UNCHECKED_CAST")
    val slabText = lines(result, "slabText") as List<Map<String, Any?>>
    assertEquals(listOf("HELLO", "CARD 42"), slabText.map { it["text"] })
    for (line in slabText) {
      // Each box value is a fraction of the slab cut, so it lies between 0 and 1.
      for (key in listOf("x", "y", "width", "height")) assertTrue(line[key] as Double in 0.0..1.0)
    }
    // y is measured from the bottom, so the top line has the larger y.
    assertTrue(slabText[0]["y"] as Double > slabText[1]["y"] as Double)
  }

  @Test
  fun notSlabGivesNoSlabCutAndNoSlabText() {
    val result = cropWithHost(cardPhoto(), "magic", "false")
    assertEquals("NOT_SLAB", result["slabLabel"])
    // A NOT_SLAB result leaves out the slab cut but still gives slabText as an empty list.
    assertNull(result["slab_image"])
    assertEquals(emptyList<Any>(), lines(result, "slabText"))
  }

  @Test
  fun aSecondRequestBeforeTheFirstEndsSettlesEachPromiseOnce() {
    val module = moduleFromHost()
    val path = cardPhoto()
    val results = listOf(mutableListOf<Any?>(), mutableListOf<Any?>())
    // Both requests start before the looper runs, so a promise overwritten by the second call
    // would leave the first unsettled or settle it with the slab result; the labels tell the two
    // results apart.
    module.cropImage(path, "other", "false", Promise { results[0].add(it) })
    module.cropImage(path, "other", "true", Promise { results[1].add(it) })
    idleMainLooperUntil { results.sumOf { it.size } >= 2 }
    assertEquals(listOf(1, 1), results.map { it.size })
    assertEquals("NOT_SLAB", (results[0][0] as WritableNativeMap).toHashMap()["slabLabel"])
    assertNotEquals("NOT_SLAB", (results[1][0] as WritableNativeMap).toHashMap()["slabLabel"])
  }

  @Test
  fun failuresResolveWithNullImages() {
    // As on Android, a file that is missing or not an image decodes to null.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val notImage = folder.newFile("notes.txt").apply { writeText("not an image") }
    // A readable image with no card on it, next to a missing file and a file that is not an image.
    val black = folder.newFile("black.png").apply { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
    for (path in listOf(File(folder.root, "missing.jpg").path, notImage.path, black.path)) {
      val result = cropWithHost(path, "magic", "true")
      // Passing the path as the message shows which of the three inputs failed.
      for (key in listOf("image", "slab_image", "fullImage")) assertNull(path, result[key])
    }
  }

  @Test
  fun assetFilePathCopiesTheAssetOnce() {
    val context = RuntimeEnvironment.getApplication()
    val path = ImageCropperModule.assetFilePath(context, "model_float32.tflite")
    val bytes = context.assets.open("model_float32.tflite").use { it.readBytes() }
    assertEquals(File(context.filesDir, "model_float32.tflite").path, path)
    assertTrue(bytes.contentEquals(File(path!!).readBytes()))
    // The second call returns the same path that the first call copied to.
    assertEquals(path, ImageCropperModule.assetFilePath(context, "model_float32.tflite"))
  }

  /** Whether the crop is dark at the point [fx], [fy] given as fractions of its width and height. */
  private fun darkAt(card: BufferedImage, fx: Double, fy: Double) =
    Color(card.getRGB((fx * card.width).toInt(), (fy * card.height).toInt())).red < 100

  @Test
  @Config(shadows = [TurningBitmap::class])
  fun exifRotationOf90DegreesTurnsThePhotoClockwise() {
    val path = cardPhoto(mark = true)
    // EXIF orientation 6 asks for a 90-degree clockwise turn, so the 800x600 photo should come
    // back 600x800.
    ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
    val result = cropWithHost(path, "other", "false")
    val full = decodeImage(result["fullImage"])
    assertEquals(600 to 800, full.width to full.height)
    // The card lies on its side, its top-left mark now at the top right.
    val card = decodeImage(result["image"])
    assertTrue(card.width > card.height)
    // After the turn, the mark's fractions move to x 0.8 to 0.94 and y 0.083 to 0.283, so 0.85,0.2
    // is dark and the other two corners are light.
    assertEquals(listOf(true, false, false), listOf(darkAt(card, 0.85, 0.2), darkAt(card, 0.15, 0.2), darkAt(card, 0.85, 0.8)))
  }

  @Test
  fun tiltedCardComesBackUprightAndNotMirrored() {
    val card = decodeImage(cropWithHost(cardPhoto(angle = 12.0, mark = true), "other", "false")["image"])
    // A mirrored crop would put the mark at the top right, so the light point at 0.8,0.15 catches
    // mirroring.
    assertTrue(card.height > card.width)
    // The mark stays at the card's top left.
    assertEquals(listOf(true, false, false), listOf(darkAt(card, 0.2, 0.15), darkAt(card, 0.8, 0.15), darkAt(card, 0.2, 0.85)))
  }
}
