/*
 * Exposes APM controls to React Native JavaScript under the module name APMModule. Every method
 * posts its work to the UI thread and wraps it in runCatching, so calls return to JS immediately,
 * report no result and drop any failure. Privacy consent starts monitoring and saves a flag in
 * MMKV, and a non-empty user id is also saved in MMKV. Map arguments are flattened into string
 * maps for common params and events, and the five vLog methods forward to APMUtils.vLog with
 * levels 1 through 5.
 */
package com.evleria.rnbridge.apm

import android.util.Log
import com.evleria.utils.apm.APMUtils
import com.evleria.utils.mmkv.MMKVUtils
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

class APMModule(val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "APMModule"
    }

    /**
     * 同意隐私协议
     */
    @ReactMethod
    fun updatePrivacyAuthAgree() {
        UiThreadUtil.runOnUiThread {
            runCatching {
                APMUtils.startMonitor()
                // The flag is written only if startMonitor returned without throwing.
                MMKVUtils.put("key_is_privacy_auth_agree", true)
            }
        }
    }

    /**
     * 设置用户ID
     */
    @ReactMethod
    fun setUserId(userId: String?) {
        // Null or empty ids return early and leave any stored id unchanged.
        if (userId.isNullOrEmpty()) {
            return
        }
        UiThreadUtil.runOnUiThread {
            runCatching {
                MMKVUtils.put("key_user_id", userId)
            }
        }
    }

    /**
     * 设置公共参数
     */
    @ReactMethod
    fun setCommonParams(map: ReadableMap? = null) {
        Log.e("TAG", "setCommonParams: 111 result=${map?.toHashMap()}")
        UiThreadUtil.runOnUiThread {
            runCatching {
                val params = mutableMapOf<String, String>()
                // Null values and values whose text is empty are dropped; for example {a: 1, b:
                // "", c: null} becomes {a="1.0"}, because JS numbers arrive as Double.
                map?.toHashMap()?.forEach { (key, value) ->
                    if (!value?.toString().isNullOrEmpty()) {
                        params[key] = value.toString()
                    }
                }
                APMUtils.setCommonParams(params)
            }
        }
    }

    @ReactMethod
    fun monitorEvent(eventName: String, map: ReadableMap? = null) {
        UiThreadUtil.runOnUiThread {
            runCatching {
                val params = mutableMapOf<String, String>()
                // Event params are filtered the same way as in setCommonParams before being sent.
                map?.toHashMap()?.forEach { (key, value) ->
                    if (!value?.toString().isNullOrEmpty()) {
                        params[key] = value.toString()
                    }
                }
                APMUtils.monitorEvent(eventName, params)
            }
        }
    }

    /**
     * The level passed is 1 here and rises by one per method, up to 5 for vLogE.
     */
    @ReactMethod
    fun vLogV(tag: String, msg: String) {
        UiThreadUtil.runOnUiThread {
            runCatching {
                APMUtils.vLog(1, tag, msg)
            }
        }
    }

    @ReactMethod
    fun vLogD(tag: String, msg: String) {
        UiThreadUtil.runOnUiThread {
            runCatching {
                APMUtils.vLog(2, tag, msg)
            }
        }
    }

    @ReactMethod
    fun vLogI(tag: String, msg: String) {
        UiThreadUtil.runOnUiThread {
            runCatching {
                APMUtils.vLog(3, tag, msg)
            }
        }
    }

    @ReactMethod
    fun vLogW(tag: String, msg: String) {
        UiThreadUtil.runOnUiThread {
            runCatching {
                APMUtils.vLog(4, tag, msg)
            }
        }
    }

    @ReactMethod
    fun vLogE(tag: String, msg: String) {
        UiThreadUtil.runOnUiThread {
            runCatching {
                APMUtils.vLog(5, tag, msg)
            }
        }
    }
}
