/*
 * Makes the community webview manager build its wrapper around an ApmRNCWebView instead of a
 * default RNCWebView, so views from this manager get the monitoring hooks.
 */
package com.evleria.webview

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebView
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

class ApmRNCWebViewManager : RNCWebViewManager() {
  // Builds the wrapper through the private manager impl so that it hosts an ApmRNCWebView
  override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper {
    val apmWebView = ApmRNCWebView(context)
    // Reads the manager's private mRNCWebViewManagerImpl and calls its createViewInstance(context,
    // webView) overload. If the field or method is missing, the exception surfaces when the view
    // is created.
    val field = RNCWebViewManager::class.java.getDeclaredField("mRNCWebViewManagerImpl")
    field.isAccessible = true
    val impl = field.get(this)
    val createMethod = impl.javaClass.getMethod("createViewInstance", ThemedReactContext::class.java, RNCWebView::class.java)
    return createMethod.invoke(impl, context, apmWebView) as RNCWebViewWrapper
  }
}
