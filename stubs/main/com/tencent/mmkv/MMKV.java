// Stand-in for Tencent MMKV (its core is a native library that cannot load on a JVM): the members MMKVUtils calls, kept in the app's SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
  private static Context appContext;
  private static MMKV defaultInstance;
  private final SharedPreferences store;

  private MMKV(SharedPreferences store) {
    this.store = store;
  }

  public static String initialize(Context context) {
    appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    defaultInstance = null;
    // Nothing is kept under the returned path, unlike MMKV, which stores its data files there;
    // values go to the SharedPreferences file mmkv.default instead.
    return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
  }

  public static synchronized MMKV defaultMMKV() {
    if (appContext == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
    if (defaultInstance == null) defaultInstance = new MMKV(appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
    return defaultInstance;
  }

  public boolean encode(String key, boolean value) {
    return store.edit().putBoolean(key, value).commit();
  }

  public boolean encode(String key, String value) {
    return store.edit().putString(key, value).commit();
  }

  public boolean decodeBool(String key, boolean defaultValue) {
    return store.getBoolean(key, defaultValue);
  }

  public String decodeString(String key, String defaultValue) {
    return store.getString(key, defaultValue);
  }
}
