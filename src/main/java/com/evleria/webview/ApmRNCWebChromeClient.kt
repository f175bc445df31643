/*
 * Wraps an existing WebChromeClient so that page-load progress is reported to HybridMonitorManager
 * before the wrapped client sees it, while the other overridden callbacks go straight to the
 * wrapped client. It extends RNCWebChromeClient so the community webview can still call its
 * host-lifecycle and setting methods, and these reach the delegate only when the delegate is
 * itself an RNCWebChromeClient. On each progress change, this wrapper's progressChangedFilter is
 * also copied into the delegate by reflection, so both filter progress events the same way.
 */
package com.evleria.webview

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.apmplus.hybrid.webview.HybridMonitorManager
import com.reactnativecommunity.webview.RNCWebChromeClient
import com.reactnativecommunity.webview.RNCWebView

class ApmRNCWebChromeClient(
  private val delegate: WebChromeClient,
  webView: RNCWebView
) : RNCWebChromeClient(webView) {
  /**
   * A delegate that is not an RNCWebChromeClient returns early. Any reflection failure, such as a
   * renamed field or denied access, is swallowed by runCatching, so progress still reaches the
   * delegate unsynced.
   */
  private fun syncDelegateProgressChangedFilter() {
    val target = delegate as? RNCWebChromeClient ?: return
    runCatching {
      val field = RNCWebChromeClient::class.java.getDeclaredField("progressChangedFilter")
      field.isAccessible = true
      field.set(target, progressChangedFilter)
    }
  }

  /**
   * The monitor is told first and the filter is synced next, so the delegate runs with the
   * wrapper's current filter.
   */
  override fun onProgressChanged(webView: WebView, newProgress: Int) {
    HybridMonitorManager.getInstance().onProgressChanged(webView, newProgress)
    syncDelegateProgressChangedFilter()
    delegate.onProgressChanged(webView, newProgress)
  }

  override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
    return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
  }

  override fun onConsoleMessage(message: ConsoleMessage): Boolean {
    return delegate.onConsoleMessage(message)
  }

  override fun onPermissionRequest(request: PermissionRequest) {
    delegate.onPermissionRequest(request)
  }

  override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
    delegate.onGeolocationPermissionsShowPrompt(origin, callback)
  }

  override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
    return delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams)
  }

  /**
   * Kotlin exposes getDefaultVideoPoster as the defaultVideoPoster property, so this forwards the
   * delegate's getter.
   */
  override fun getDefaultVideoPoster(): android.graphics.Bitmap? {
    return delegate.defaultVideoPoster
  }

  override fun onShowCustomView(view: View, callback: CustomViewCallback) {
    delegate.onShowCustomView(view, callback)
  }

  override fun onHideCustomView() {
    delegate.onHideCustomView()
  }

  /**
   * When the delegate is not an RNCWebChromeClient, the lifecycle calls here and below do nothing.
   */
  override fun onHostResume() {
    (delegate as? RNCWebChromeClient)?.onHostResume()
  }

  override fun onHostPause() {
    (delegate as? RNCWebChromeClient)?.onHostPause()
  }

  override fun onHostDestroy() {
    (delegate as? RNCWebChromeClient)?.onHostDestroy()
  }

  /**
   * Both the wrapper's own base state and the delegate get the value, so whichever one handles a
   * callback sees the same setting.
   */
  override fun setAllowsProtectedMedia(enabled: Boolean) {
    super.setAllowsProtectedMedia(enabled)
    (delegate as? RNCWebChromeClient)?.setAllowsProtectedMedia(enabled)
  }

  override fun setHasOnOpenWindowEvent(hasEvent: Boolean) {
    super.setHasOnOpenWindowEvent(hasEvent)
    (delegate as? RNCWebChromeClient)?.setHasOnOpenWindowEvent(hasEvent)
  }
}
