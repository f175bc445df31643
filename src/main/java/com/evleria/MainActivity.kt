/*
 * The single React Native host activity. It fixes the display scale twice: once on the base
 * context when attached, and again after onCreate and on every configuration change. It also shows
 * the splash screen, pads the content view above the bottom system bar, logs deep links received
 * while running, and supplies the JS component name and delegate.
 */
package com.evleria

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.evleria.utils.apm.APMUtils
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
    override fun attachBaseContext(newBase: Context) {
        // 在 Activity 创建最早期就固定全局比例/密度，防止首屏出现尺寸跳动
        super.attachBaseContext(newBase.withFixedDisplayScale())
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is shown before super.onCreate, so it covers React Native start-up.
        SplashScreen.show(this)

        // react native screens
        supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
        // The fragment factory has to be set before super.onCreate, because fragments are restored
        // during that call.
        super.onCreate(savedInstanceState)
        // 兜底：若系统仍返回非默认比例或状态下发延迟，onCreate时再次覆盖
        applyFixedDisplayScale()
        // 为内容视图处理系统栏内边距
        applySystemBarInsets()
        // 日志上传
        lifecycleScope.launch(Dispatchers.IO) {
            // The upload runs on the IO dispatcher, tied to the activity's lifecycle scope, so it
            // does not block onCreate.
            APMUtils.uploadVlog()
        }
    }
    /**
     * 让 RN 视图避开底部系统栏，并将底部导航栏区域设置为白色
     */
    private fun applySystemBarInsets() {
        // 将系统导航栏背景设置为白色
        window.navigationBarColor = Color.WHITE
        // Light navigation bar icons are requested only on API 27 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightNavigationBars = true
        }

        // If there is no content view, no insets listener is installed.
        val contentView = findViewById<View>(android.R.id.content) ?: return

        // 对内容视图应用底部内边距，并消费掉底部系统栏 inset
        ViewCompat.setOnApplyWindowInsetsListener(contentView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom inset becomes padding; the left, top and right padding are set to 0.
            view.setPadding(0, 0, 0, systemBars.bottom)
            // The insets passed on to child views have the bottom system bar inset set to 0, so
            // nested views do not pad for the same bar again.
            WindowInsetsCompat.Builder(insets)
                .setInsets(
                    WindowInsetsCompat.Type.systemBars(),
                    Insets.of(systemBars.left, systemBars.top, systemBars.right, 0)
                )
                .build()
        }
        // This forces an insets pass, so the listener runs even if insets were dispatched before
        // it was set.
        ViewCompat.requestApplyInsets(contentView)
    }


    /**
     * 处理 Deep Link Intent
     * 当应用已经在运行时，通过 Deep Link 打开应用时会调用此方法
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls return this deep link rather
        // than the launch intent.
        setIntent(intent)
        
        // 处理 Deep Link
        if (Intent.ACTION_VIEW == intent.action && intent.data != null) {
            // A VIEW intent with data is only printed here; nothing else handles it in this
            // method.
            intent.dataString?.let { dataString ->
                println("🔗 MainActivity 接收到新的 Deep Link Intent: $dataString")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The system may rebuild resources with the user's scale after a change, so the fixed
        // values are applied again.
        applyFixedDisplayScale()
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "EvleRia"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        )
}
