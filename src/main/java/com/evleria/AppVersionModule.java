/*
 * Reports the installed app's own version and the device brand to JavaScript through promise-based
 * methods. Each version method reads PackageInfo for the app's own package name from
 * PackageManager. It uses the long version code on API 28 and later and the deprecated int field
 * before that. getVersionInfo puts both version values into one map, and every failure rejects
 * with a short code plus the exception message.
 */
package com.evleria;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public final class AppVersionModule extends ReactContextBaseJavaModule {

  public AppVersionModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "AppVersionModule";
  }

  @ReactMethod
  public final void getVersionName(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      promise.resolve(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (Exception e) {
      promise.reject("VERSION_ERROR", "Failed to get version name: " + e.getMessage(), e);
    }
  }

  @ReactMethod
  public final void getVersionCode(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // On API 28 and later getLongVersionCode also carries versionCodeMajor in the upper 32 bits;
      // older devices only have the int field, which widens unchanged, so 53 stays 53.
      long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
      promise.resolve(versionCode);
    } catch (Exception e) {
      promise.reject("VERSION_ERROR", "Failed to get version code: " + e.getMessage(), e);
    }
  }

  @ReactMethod
  public final void getBrand(Promise promise) {
    try {
      promise.resolve(Build.BRAND);
    } catch (Exception e) {
      promise.reject("BRAND_ERROR", "Failed to get brand: " + e.getMessage(), e);
    }
  }

  @ReactMethod
  public final void getVersionInfo(Promise promise) {
    try {
      Context context = getReactApplicationContext();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      String versionName = packageInfo.versionName;
      long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
      WritableMap map = Arguments.createMap();
      map.putString("versionName", versionName);
      // WritableMap has no long setter, so the code is sent as a double; values up to 2^53 stay
      // exact, e.g. 53 arrives in JS as the number 53.
      map.putDouble("versionCode", versionCode);
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("VERSION_ERROR", "Failed to get version info: " + e.getMessage(), e);
    }
  }
}
