/*
 * The application object that configures the React Native host and fixes the display scale
 * process-wide. Paired APMUtils.applicationTrace calls, true before and false after, bracket the
 * constructor, attachBaseContext and onCreate. onCreate has an ordering rule: MMKV is initialised
 * first, because the privacy flag that initApm reads comes from it. After that come the scale fix,
 * React Native loading, the lifecycle monitor and APM setup.
 */
package com.evleria

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.StrictMode
import com.evleria.core.AppLifecycleMonitor
import com.evleria.utils.apm.APMUtils
import com.evleria.utils.mmkv.MMKVUtils
import com.evleria.cls.CLSLoggerPackage
import com.evleria.rnbridge.apm.APMPackage
import com.evleria.webview.ApmRNCWebViewPackage
import com.evleria.webview.CustomWebViewPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.theweflex.react.WeChatPackage
import cn.reactnative.modules.update.UpdateContext

class MainApplication: Application(), ReactApplication {

    init {
        // 监控 Application 构造
        APMUtils.openPageLoadSwitch()
        // Here the true and false calls run back to back, since the constructor does no other
        // work.
        APMUtils.applicationTrace(1, true)
        APMUtils.applicationTrace(1, false)
    }

    /**
     * The host's package list is the autolinked PackageList, with the community WebView package
     * swapped for ApmRNCWebViewPackage and the app's own packages added.
     */
    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                    // 使用 removeAll 移除现有的 RNCWebViewPackage 以避免冲突
                    removeAll { it.javaClass.name == "com.reactnativecommunity.webview.RNCWebViewPackage" }
                    // This is added after the removeAll, so exactly one WebView package of this
                    // kind is registered in place of the removed one.
                    add(ApmRNCWebViewPackage())
                    // 添加 CLS Logger Package
                    add(CLSLoggerPackage())
                    // Add custom WebView package
                    add(CustomWebViewPackage())
                    // 添加应用更新 Package
                    add(AppUpdatePackage())
                    // 添加应用版本 Package
                    add(AppVersionPackage())
                    // 添加微信库 Package
                    add(WeChatPackage())
                    // 添加 APM  Package
                    add(APMPackage())
                }

            override fun getJSMainModuleName(): String = "index"

            // Developer support is off, and the new architecture is disabled while Hermes is
            // enabled.
            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true

            override fun getJSBundleFile(): String? {
                // The bundle location comes from UpdateContext, so a downloaded update can replace
                // the packaged bundle.
                return UpdateContext.getBundleUrl(this@MainApplication)
            }
        }

    /**
     * The getter passes the same reactNativeHost each time it builds the default host.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(
            applicationContext,
            reactNativeHost
        )

    override fun attachBaseContext(base: Context) {
        // 监控 attachBaseContext
        APMUtils.applicationTrace(2, true)
        // The application's base context gets the same fixed scale as the activity.
        super.attachBaseContext(base.withFixedDisplayScale())
        APMUtils.applicationTrace(2, false)
    }

    override fun onCreate() {
        // 监控 onCreate
        APMUtils.applicationTrace(3, true)
        super.onCreate()
        
        // 初始化 MMKV
        MMKVUtils.init(this)
        // This runs before loadReactNative, so React Native starts with the fixed density already
        // applied.
        applyFixedDisplayScale()

        ReactNativeApplicationEntryPoint.loadReactNative(this)
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        AppLifecycleMonitor.init(this)

        // 初始化 APM
        initApm()

        APMUtils.applicationTrace(3, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFixedDisplayScale()
    }

    /**
     * 根据用户隐私授权结果初始化 APM。
     * 未授权时 -> 初始化但不启动；已授权 -> 初始化并启动。
     */
    private fun initApm() {
        // The flag is read from MMKV, so this must run after MMKVUtils.init.
        val hasAuth = MMKVUtils.getBoolean("key_is_privacy_auth_agree")
        APMUtils.initMonitor(this, hasAuth)

        // The monitor is initialised in both cases, but started only when the privacy flag is
        // true.
        if (hasAuth) {
            APMUtils.startMonitor()
        }

    }


}
