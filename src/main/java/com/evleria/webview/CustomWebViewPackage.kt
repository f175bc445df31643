/*
 * Each call creates a new CustomWebViewModule on the context React Native passes in, and a new
 * TenpayWebViewManager, each in its own new mutable list, so nothing is shared between calls.
 */
package com.evleria.webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers CustomWebViewModule and the RNTenpayWebView view manager.
 */
class CustomWebViewPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
    mutableListOf(CustomWebViewModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
    mutableListOf(TenpayWebViewManager())
}
