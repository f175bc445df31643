// Stand-in for the Tencent CLS Android SDK's CLSLog (not served by any registry): writes to android.util.Log when enabled.
package com.tencentcloudapi.cls.android;

import android.util.Log;

public final class CLSLog {
  private static volatile boolean enabled;

  private CLSLog() {}

  static void setEnabled(boolean on) {
    enabled = on;
  }

  public static void v(String tag, String msg) {
    if (enabled) Log.v(tag, msg);
  }

  public static void d(String tag, String msg) {
    if (enabled) Log.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    if (enabled) Log.i(tag, msg);
  }

  public static void w(String tag, String msg) {
    if (enabled) Log.w(tag, msg);
  }

  public static void e(String tag, String msg) {
    if (enabled) Log.e(tag, msg);
  }

  public static void printStackTrace(Throwable t) {
    if (enabled && t != null) Log.e("CLSLog", String.valueOf(t.getMessage()), t);
  }
}
