/*
 * Sends app start and activity timings, custom events, common params and levelled log lines to the
 * ApmPlus monitor. A timing is a pair of calls, a start and an end, linked through traceStarts by
 * a name built from the phase, or from the activity and method, so both calls must build the same
 * name. A second start before the end overwrites the first start time. The monitor reads the user
 * id from MMKV, so MMKVUtils must be initialised before it reports.
 */
package com.evleria.utils.apm

import android.content.Context
import android.os.SystemClock
import com.apmplus.apm.ApmPlus
import com.evleria.utils.mmkv.MMKVUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's wrapper over the APMPlus monitor. The monitor is initialised at every start and started
 * only once the user has agreed to the privacy terms.
 */
object APMUtils {
    private const val KEY_USER_ID = "key_user_id"

    /** start times of the open traces, by trace name */
    private val traceStarts = ConcurrentHashMap<String, Long>()

    fun openPageLoadSwitch() {
        ApmPlus.setPageLoadEnabled(true)
    }

    /**
     * Application start phases: 1 constructor, 2 attachBaseContext, 3 onCreate.
     */
    fun applicationTrace(phase: Int, start: Boolean) {
        trace("application_$phase", start)
    }

    fun activityTrace(activityName: String, method: String, start: Boolean) {
        trace("$activityName#$method", start)
    }

    /** A trace is recorded when it ends; an end without a start records nothing. */
    private fun trace(name: String, start: Boolean) {
        // elapsedRealtime only moves forward and keeps counting through deep sleep, so a
        // wall-clock change between start and end cannot give a negative duration.
        val now = SystemClock.elapsedRealtime()
        if (start) {
            traceStarts[name] = now
        } else {
            // remove returns the stored start and clears it in one step, so a repeated end records
            // nothing the second time.
            traceStarts.remove(name)?.let { ApmPlus.trace(name, it, now) }
        }
    }

    /** The user id that APMModule.setUserId stores is read each time the monitor reports. */
    fun initMonitor(context: Context, hasAuth: Boolean) {
        ApmPlus.init(context, hasAuth) { MMKVUtils.getString(KEY_USER_ID) }
    }

    fun startMonitor() {
        ApmPlus.start()
    }

    fun setCommonParams(params: Map<String, String>) {
        ApmPlus.setCommonParams(params)
    }

    fun monitorEvent(eventName: String, params: Map<String, String>) {
        ApmPlus.monitorEvent(eventName, params)
    }

    /** level 1..5 = V, D, I, W, E; any other level is dropped */
    fun vLog(level: Int, tag: String, msg: String) {
        // Example: level 3 gives index 2, which is 'I'. Level 0 gives index -1 and level 6 gives
        // index 5; both return null, so the call returns early.
        val name = "VDIWE".getOrNull(level - 1) ?: return
        ApmPlus.log(name.toString(), tag, msg)
    }

    /** Uploads the collected log; callers run it off the main thread. */
    fun uploadVlog() {
        ApmPlus.upload()
    }
}
