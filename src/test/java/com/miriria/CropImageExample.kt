package com.miriria

import java.io.File
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part of the example: crops -Dimage=PATH as a React Native app would, with -Dversion
 * (default magic) and -DisSlab (default true), prints the result and writes the crops to target/.
 */
@RunWith(RobolectricTestRunner::class)
class CropImageExample {
  @Test
  fun cropImage() {
    val image = File(System.getProperty("image") ?: error("give the photo with -Dimage=PATH"))
    val result = cropWithHost(image.absolutePath, System.getProperty("version", "magic"), System.getProperty("isSlab", "true"))
    for (key in listOf("slabLabel", "text", "slabText")) println("$key: ${result[key]}")
    for (key in listOf("image", "slab_image", "fullImage")) {
      val file = File("target/crop-$key.jpg")
      file.delete()
      val encoded = result[key] as String? ?: continue
      file.writeBytes(Base64.getMimeDecoder().decode(encoded))
      println("$key: wrote ${file.path}")
    }
  }
}
