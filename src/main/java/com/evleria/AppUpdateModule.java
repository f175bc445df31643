/*
 * Hands a downloaded APK file to the Android package installer for a React Native caller.
 * installApk checks that the file exists, wraps it in a content URI from the app's FileProvider so
 * the installer can read it, and starts an ACTION_VIEW activity for it. The promise resolves true
 * once that activity is launched, not when installation finishes, and any thrown exception rejects
 * with INSTALL_ERROR.
 */
package com.evleria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public final class AppUpdateModule extends ReactContextBaseJavaModule {

  public AppUpdateModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript looks the module up under this exact string, so changing it breaks access from
    // NativeModules.
    return "AppUpdateModule";
  }

  @ReactMethod
  public final void installApk(String filePath, Promise promise) {
    try {
      Context context = getReactApplicationContext();

      File file = new File(filePath);
      if (!file.exists()) {
        promise.reject("FILE_NOT_FOUND", "APK file not found: " + filePath);
        return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // NEW_TASK is required because the activity is started from the application context, not
      // from an activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Without this grant the installer cannot open the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The authority must match the FileProvider declared for this package, e.g.
      // "com.evleria.fileprovider"; a file outside its configured paths throws, which is
      // reported as INSTALL_ERROR.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      context.startActivity(intent);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("INSTALL_ERROR", "Failed to install APK: " + e.getMessage(), e);
    }
  }
}
