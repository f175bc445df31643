/*
 * Registers the RNTenpayWebView view, a community webview whose WebView is given a
 * CustomWebViewClient carrying a referer. The client is set at creation, again after event
 * emitters are attached, and whenever the tenpayReferer prop is applied, with each call replacing
 * the previous client.
 */
package com.evleria.webview

import android.util.Log

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

class TenpayWebViewManager : RNCWebViewManager() {

  companion object {
    private const val REACT_CLASS = "RNTenpayWebView"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper {
    val wrapper = super.createViewInstance(context)
    configureWebViewClient(wrapper, CustomWebViewModule.customReferer)
    return wrapper
  }

  @ReactProp(name = "tenpayReferer")
  fun setTenpayReferer(view: RNCWebViewWrapper, referer: String?) {
    // A null or blank prop falls back to CustomWebViewModule's global referer.
    val targetReferer = if (referer.isNullOrBlank()) CustomWebViewModule.customReferer else referer
    configureWebViewClient(view, targetReferer)
  }

  /**
   * Applied after super.addEventEmitters, so a client set during that call does not stay in place.
   * This call always uses the global referer.
   */
  override fun addEventEmitters(reactContext: ThemedReactContext, viewWrapper: RNCWebViewWrapper) {
    super.addEventEmitters(reactContext, viewWrapper)
    configureWebViewClient(viewWrapper, CustomWebViewModule.customReferer)
  }

  private fun configureWebViewClient(viewWrapper: RNCWebViewWrapper, referer: String) {
    Log.d("TenpayWebViewManager", "绑定 CustomWebViewClient, referer=$referer, webView=${viewWrapper.webView}")
    // Each call builds a new client, so the most recent referer always wins.
    viewWrapper.webView.webViewClient = CustomWebViewClient(referer)
  }
}
