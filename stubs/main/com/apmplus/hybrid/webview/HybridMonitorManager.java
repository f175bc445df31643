// Stand-in for the APMPlus SDK's WebView monitor (not served by any registry): records loads and progress once the monitor has started.
package com.apmplus.hybrid.webview;

import android.webkit.WebView;

import com.apmplus.apm.ApmPlus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HybridMonitorManager {
  private static final HybridMonitorManager INSTANCE = new HybridMonitorManager();

  /** "load:<url>" and "progress:<percent>", in the order they came */
  public final List<String> events = new CopyOnWriteArrayList<>();

  public static HybridMonitorManager getInstance() {
    return INSTANCE;
  }

  public void onLoadUrl(WebView view, String url) {
    if (ApmPlus.started) events.add("load:" + url);
  }

  public void onProgressChanged(WebView view, int progress) {
    if (ApmPlus.started) events.add("progress:" + progress);
  }
}
