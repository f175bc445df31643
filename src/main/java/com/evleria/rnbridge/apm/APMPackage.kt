/*
 * Each call builds a new APMModule on the ReactApplicationContext that React Native passes in, and
 * returns it in a new mutable list, so no module instance is shared between calls.
 */
package com.evleria.rnbridge.apm

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers APMModule as a native module. This package provides no view managers.
 */
class APMPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
    mutableListOf(APMModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
    mutableListOf()
}
