/*
 * Both lists are built anew on each call. The module is the webview library's own
 * RNCWebViewModule, unchanged, so the only difference from the library's package is the view
 * manager.
 */
package com.evleria.webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.reactnativecommunity.webview.RNCWebViewModule

/**
 * Takes the place of react-native-webview's RNCWebViewPackage: its module, and ApmRNCWebViewManager
 * as the RNCWebView view manager.
 */
class ApmRNCWebViewPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
    mutableListOf(RNCWebViewModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
    mutableListOf(ApmRNCWebViewManager())
}
