/*
 * Hooks one singleton into both the process lifecycle and every activity's lifecycle once init is
 * called with the Application. When the whole app leaves the foreground, it starts a background
 * log upload through APMUtils. For each activity, it reports create, start and resume to
 * APMUtils.activityTrace as back-to-back true/false pairs keyed by localClassName. On resume, it
 * also reports onWindowFocusChanged with true only.
 */
package com.evleria.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.evleria.utils.apm.APMUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 应用生命周期监听
 */
object AppLifecycleMonitor : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    fun init(application: Application) {
        // ProcessLifecycleOwner delivers onStop once for the app as a whole when it goes to the
        // background, not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // 监听页面生命周期
        application.registerActivityLifecycleCallbacks(this)
    }

    /* ********** ProcessLifecycleOwner ********** */
    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
        // 应用退到后台发送日志
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher so the upload does not block the main thread that delivers
            // onStop.
            APMUtils.uploadVlog()
        }
    }

    /* ********** ActivityLifecycleCallbacks ********** */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        APMUtils.activityTrace(activity.localClassName, "onCreate", true)
        APMUtils.activityTrace(activity.localClassName, "onCreate", false)
    }

    override fun onActivityStarted(activity: Activity) {
        APMUtils.activityTrace(activity.localClassName, "onStart", true)
        APMUtils.activityTrace(activity.localClassName, "onStart", false)
    }

    override fun onActivityResumed(activity: Activity) {
        APMUtils.activityTrace(activity.localClassName, "onResume", true)
        APMUtils.activityTrace(activity.localClassName, "onResume", false)
        // 启动计时页面渲染时间
        APMUtils.activityTrace(activity.localClassName, "onWindowFocusChanged", true)
    }

    /**
     * Pause, stop, save-state and destroy are left empty, so only create, start and resume are
     * traced.
     */
    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
