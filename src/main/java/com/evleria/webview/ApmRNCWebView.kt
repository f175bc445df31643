/*
 * Reports each loadUrl call, with or without extra headers, to HybridMonitorManager before
 * loading. It also ensures any chrome client set on the view is wrapped in ApmRNCWebChromeClient,
 * so progress is monitored as well.
 */
package com.evleria.webview

import android.annotation.SuppressLint
import android.webkit.WebChromeClient

import com.apmplus.hybrid.webview.HybridMonitorManager
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebView

@SuppressLint("ViewConstructor")
class ApmRNCWebView(
  context: ThemedReactContext
) : RNCWebView(context) {
  override fun loadUrl(url: String) {
    HybridMonitorManager.getInstance().onLoadUrl(this, url)
    super.loadUrl(url)
  }

  override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
    HybridMonitorManager.getInstance().onLoadUrl(this, url)
    super.loadUrl(url, additionalHttpHeaders)
  }

  /**
   * Null clears the client. A client that is already wrapped is passed through unchanged, so
   * wrappers never nest when the same client is set twice.
   */
  override fun setWebChromeClient(client: WebChromeClient?) {
    when {
      client == null -> super.setWebChromeClient(null)
      client is ApmRNCWebChromeClient -> super.setWebChromeClient(client)
      else -> super.setWebChromeClient(ApmRNCWebChromeClient(client, this))
    }
  }
}
