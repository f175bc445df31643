/*
 * Initialises SoLoader with the merged library mapping first, then turns on the new architecture
 * and edge-to-edge only where the BuildConfig flags say so.
 */
package com.facebook.react;

import android.content.Context;

import com.evleria.BuildConfig;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.react.views.view.WindowUtilKt;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

/** What React Native's Gradle plugin generates: loads React Native's native code as the app's BuildConfig asks. */
public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {
    try {
      // This must come before DefaultNewArchitectureEntryPoint.load, which loads native libraries
      // through SoLoader.
      SoLoader.init(context, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException error) {
      // The checked IOException is rethrown unchecked, so a failed init stops app start at once.
      throw new RuntimeException(error);
    }
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
    if (BuildConfig.IS_EDGE_TO_EDGE_ENABLED) {
      WindowUtilKt.setEdgeToEdgeFeatureFlagOn();
    }
  }
}
