/*
 * Registers one native module, an ImageCropperModule built on the host's context, and no view
 * managers; the tests look the module up by name through createNativeModules.
 */
package com.miriria

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// What the React Native host loads to reach ImageCropperModule.
class ImageCropperPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(ImageCropperModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> {
    return emptyList()
  }
}
