/*
 * Each call builds a new AppUpdateModule around the ReactApplicationContext that React Native
 * passes in and returns it in a new mutable list, so no module instance is shared between calls.
 */
package com.evleria

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers AppUpdateModule as a native module. This package provides no view managers.
 */
class AppUpdatePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
    mutableListOf(AppUpdateModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
    mutableListOf()
}
