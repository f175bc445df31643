// Stand-in for the APMPlus SDK's monitor (not served by any registry): records what the app hands it, so that it can be read back.
package com.apmplus.apm;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApmPlus {
  public interface UserIdProvider {
    String getUserId();
  }

  /** kind is trace, event, log or upload; the user id is the provider's at the time. */
  public static final class Record {
    public final String kind;
    public final String name;
    public final Map<String, String> data;
    public final String userId;

    Record(String kind, String name, Map<String, String> data) {
      this.kind = kind;
      this.name = name;
      this.data = data;
      UserIdProvider provider = userIdProvider;
      this.userId = provider == null ? null : provider.getUserId();
    }
  }

  public static final List<Record> records = new CopyOnWriteArrayList<>();
  public static volatile boolean pageLoadEnabled;
  public static volatile boolean initialized;
  public static volatile boolean privacyAgreed;
  public static volatile boolean started;
  public static volatile Map<String, String> commonParams = Collections.emptyMap();
  private static volatile UserIdProvider userIdProvider;

  private ApmPlus() {
  }

  public static void setPageLoadEnabled(boolean enabled) {
    pageLoadEnabled = enabled;
  }

  public static void init(Context context, boolean privacyAgreed, UserIdProvider provider) {
    ApmPlus.privacyAgreed = privacyAgreed;
    userIdProvider = provider;
    initialized = true;
    started = false;
  }

  public static void start() {
    if (!initialized) throw new IllegalStateException("init first");
    started = true;
  }

  /** Launch and page traces are kept from the start of the process, as they happen before the monitor starts. */
  public static void trace(String name, long startMs, long endMs) {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("durationMs", String.valueOf(endMs - startMs));
    records.add(new Record("trace", name, data));
  }

  public static void setCommonParams(Map<String, String> params) {
    commonParams = Collections.unmodifiableMap(new LinkedHashMap<>(params));
  }

  public static void monitorEvent(String name, Map<String, String> params) {
    if (started) records.add(new Record("event", name, new LinkedHashMap<>(params)));
  }

  public static void log(String level, String tag, String msg) {
    if (!started) return;
    Map<String, String> data = new LinkedHashMap<>();
    data.put("level", level);
    data.put("msg", msg);
    records.add(new Record("log", tag, data));
  }

  public static void upload() {
    if (started) records.add(new Record("upload", "vlog", Collections.emptyMap()));
  }
}
