/*
 * A React Native module that installs a CustomWebViewClient carrying a referer on a WebView found
 * by its view tag. It also holds the global default referer. The view tag is resolved on the UI
 * thread, and the WebView is taken from the view itself, then from RNCWebView's mWebView field by
 * reflection, and last from a depth-first search of child views. Each configured WebView is kept
 * in a weak set, only to tell a first setup apart from a repeat one in the logs.
 */
package com.evleria.webview

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule
import java.util.Collections
import java.util.WeakHashMap

/**
 * 自定义 WebView 模块
 * 为 WebView 设置带自定义 Referer 的 WebViewClient
 *
 * 使用方式：
 * 1. 在 React Native 中通过原生模块设置自定义 Referer
 * 2. 为每个 WebView 实例设置专属的 Referer
 */
class CustomWebViewModule(reactContext: ReactApplicationContext)  : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val TAG = "CustomWebViewModule"
    /**
     * A shared global default, used when setupWebViewClient gets a blank referer and whenever
     * TenpayWebViewManager creates or configures a view.
     */
    var customReferer = "https://h5-pay.sdk.xiaoe-tech.com/app_jump?url_scheme=WECHAT_APP_ID_PLACEHOLDER"
    /**
     * Membership in this set tells a first setup apart from a repeat one. WebViews are held weakly,
     * so a closed screen's WebView is not kept.
     */
    private val registeredWebViews: MutableSet<WebView> = Collections.newSetFromMap(WeakHashMap())
  }

  override fun getName(): String {
    return "CustomWebViewModule"
  }

  /**
   * 设置自定义 Referer，供后续创建的 WebView 使用
   */
  @ReactMethod
  fun setReferer(referer: String) {
    Log.d(TAG, "设置自定义 Referer: $referer")
    // Only clients created after this call see the new value; clients already installed keep the
    // referer they were built with.
    customReferer = referer
  }

  /**
   * 获取当前配置的 Referer
   */
  @ReactMethod
  fun getReferer(promise: Promise) {
    promise.resolve(customReferer)
  }

  /**
   * 为指定的 WebView 设置 WebViewClient
   * @param viewTag WebView 的 ViewTag
   */
  @ReactMethod
  fun setupWebViewClient(viewTag: Int, referer: String) {
    Log.d(TAG, "设置 WebViewClient，View Tag: $viewTag, Referer: $referer")

    // 确保在主线程执行 UI 操作
    UiThreadUtil.runOnUiThread {
      try {
        val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
        val view = uiManager?.resolveView(viewTag)

        if (view == null) {
          Log.e(TAG, "❌ 无法找到 View，View Tag: $viewTag")
          return@runOnUiThread
        }

        // 方式1：View 本身就是 WebView
        val webView: WebView? = if (view is WebView) {
          view
        } else {
          // 方式2：通过反射获取 RNCWebView 内部的 WebView
          try {
            // If the field exists but holds something other than a WebView, the result is null,
            // and the child-view search below runs only when this reflection throws.
            val rnCWebViewClass = Class.forName("com.reactnativecommunity.webview.RNCWebView")
            val mWebViewField = rnCWebViewClass.getDeclaredField("mWebView")
            mWebViewField.isAccessible = true
            val internalWebView = mWebViewField.get(view)
            Log.d(TAG, "✅ 通过反射获取到 RNCWebView 内部的 WebView")
            if (internalWebView is WebView) {
              internalWebView
            } else {
              null
            }
          } catch (e: Exception) {
            Log.w(TAG, "⚠️ 无法通过反射获取 WebView: ${e.message}")
            // 方式3：尝试遍历子视图（作为最后手段）
            if (view is ViewGroup) {
              findWebViewInViewGroup(view)
            } else {
              null
            }
          }
        }

        webView?.let {
          // 使用参数中的 referer，如果为空则使用全局配置的
          val finalReferer = if (referer.isBlank()) customReferer else referer
          Log.d(TAG, "📝 准备设置 WebViewClient，Referer: $finalReferer")

          // This replaces whatever client the WebView had before, including one set by an earlier
          // call.
          it.webViewClient = CustomWebViewClient(finalReferer)

          // add returns false when the WebView is already in the set, so a second setup of the
          // same view only updates the client and the logs.
          if (!registeredWebViews.add(it)) {
            Log.d(TAG, "ℹ️ WebView 已注册，已更新 WebViewClient")
          } else {
            Log.d(TAG, "✅ 成功注册自定义 WebViewClient，当前数量: ${registeredWebViews.size}")
          }
        } ?: run {
          Log.e(TAG, "❌ 无法找到 WebView 实例，View Tag: $viewTag, View Class: ${view.javaClass.name}")
          // 打印子视图结构以便调试
          if (view is ViewGroup) {
            Log.e(TAG, "📝 ViewGroup 子视图数量: ${view.childCount}")
            for (i in 0 until view.childCount) {
              Log.e(TAG, "📝 子视图 $i: ${view.getChildAt(i).javaClass.name}")
            }
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "❌ 设置 WebViewClient 时出错: ${e.message}", e)
      }
    }
  }

  /**
   * 设置全局 Referer，供之后配置的 WebView 使用
   */
  @ReactMethod
  fun setupAllWebViews(referer: String) {
    Log.d(TAG, "为所有 WebView 设置 WebViewClient，Referer: $referer")
    customReferer = referer

    // Only the log line runs on the UI thread. The referer is already stored above and no existing
    // WebView is reconfigured.
    UiThreadUtil.runOnUiThread {
      Log.d(TAG, "✅ 已设置全局 Referer: $referer")
    }
  }

  /**
   * 在 ViewGroup 中递归查找 WebView 实例
   */
  private fun findWebViewInViewGroup(viewGroup: ViewGroup): WebView? {
    // The search is depth-first in child order, and the first WebView found wins, even if a later
    // sibling also holds one.
    for (i in 0 until viewGroup.childCount) {
      val child = viewGroup.getChildAt(i)
      if (child is WebView) {
        return child
      } else if (child is ViewGroup) {
        val found = findWebViewInViewGroup(child)
        if (found != null) return found
      }
    }
    return null
  }

  /**
   * 发送事件到 JS 层
   * @param eventName 事件名称
   * @param params 事件参数
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }
}
