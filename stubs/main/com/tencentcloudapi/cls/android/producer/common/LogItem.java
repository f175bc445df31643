// Stand-in for the Tencent CLS Android SDK's LogItem (not served by any registry): one log entry of time and string fields.
package com.tencentcloudapi.cls.android.producer.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LogItem {
  private long time;
  private final Map<String, String> contents = new LinkedHashMap<>();

  public void SetTime(long time) {
    this.time = time;
  }

  public void PushBack(String key, String value) {
    contents.put(key, value == null ? "" : value);
  }

  public long getTime() {
    return time;
  }

  public Map<String, String> getContents() {
    return Collections.unmodifiableMap(contents);
  }
}
