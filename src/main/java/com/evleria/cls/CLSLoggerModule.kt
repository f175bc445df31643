/*
 * Connects React Native JavaScript to the Tencent CLS Android SDK, and each promise-taking method
 * resolves true or false instead of rejecting. `initialize` builds the SDK config, starts the SDK
 * and caches its shared instance and state flags. `sendLog` works only after a successful
 * `initialize`: it flattens a JS map into a timestamped `LogItem` and hands it to the SDK. `log`
 * routes text to `CLSLog` by level. `tcpPing` runs a network diagnosis and streams its output to
 * JavaScript as `CLSNetDiagLine` and `CLSNetDiagDone` device events.
 */
package com.evleria.cls

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencentcloudapi.cls.android.CLSLog
import com.tencentcloudapi.cls.android.ClsConfigOptions
import com.tencentcloudapi.cls.android.ClsDataAPI
import com.tencentcloudapi.cls.android.Credential
import com.tencentcloudapi.cls.android.exceptions.InvalidDataException
import com.tencentcloudapi.cls.android.producer.common.LogItem
import com.tencentcloudapi.cls.plugin.network_diagnosis.CLSNetDiagnosis
import com.tencentcloudapi.cls.plugin.network_diagnosis.CLSNetDiagnosisPlugin

@ReactModule(name = CLSLoggerModule.NAME)
class CLSLoggerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Set by `initialize` and `sendLog`; null means no SDK instance is held.
   */
  private var clsDataApi: ClsDataAPI? = null
  private var hasInitialized = false
  /**
   * Keeps `sendLog` from repeating its warning; cleared on each successful `initialize`.
   */
  private var hasWarnedUninitialized = false
  /**
   * Stays true across calls, so a later `initialize` with `enableDiagnosis` does not attach a
   * second plugin unless an earlier attach failed.
   */
  private var hasDiagnosisPlugin = false

  override fun getName(): String = NAME

  @ReactMethod
  fun initialize(config: ReadableMap, promise: Promise) {
    try {
      // Once initialized, repeat calls resolve true without reading `config`, so new endpoint or
      // topic values are ignored.
      if (hasInitialized && clsDataApi != null) {
        promise.resolve(true)
        return
      }

      val context = reactApplicationContext.applicationContext
      val endpoint = config.getString("endpoint") ?: "ap-guangzhou-open.cls.tencentcs.com"
      val topicId = config.getString("topicId")?.trim().orEmpty()
      val accessKeyId = config.getString("accessKeyId") ?: ""
      val accessKeySecret = config.getString("accessKeySecret") ?: ""
      // Absent keys default to logging on and diagnosis off.
      val enableLog = if (config.hasKey("enableLog")) config.getBoolean("enableLog") else true
      val enableDiagnosis =
        if (config.hasKey("enableDiagnosis")) config.getBoolean("enableDiagnosis") else false

      // `topicId` was trimmed, so a value like "  " also counts as empty; state is cleared and the
      // promise resolves false.
      if (topicId.isEmpty()) {
        hasInitialized = false
        clsDataApi = null
        android.util.Log.w("CLS", "CLSLogger initialize skipped: topicId is empty")
        promise.resolve(false)
        return
      }

      val credential = Credential(accessKeyId, accessKeySecret)
      val clsConfigOptions = ClsConfigOptions(endpoint, topicId, credential)
      clsConfigOptions.enableLog(enableLog)
      ClsDataAPI.startWithConfigOptions(context, clsConfigOptions)
      // A throw from `sharedInstance` becomes null here instead of reaching the outer catch.
      clsDataApi = runCatching { ClsDataAPI.sharedInstance(context) }.getOrNull()
      if (clsDataApi == null) {
        hasInitialized = false
        hasDiagnosisPlugin = false
        android.util.Log.w("CLS", "CLSLogger initialize failed: SDK instance was not created")
        promise.resolve(false)
        return
      }
      hasInitialized = true
      hasWarnedUninitialized = false
      android.util.Log.d("CLS", "CLSLogger initialized endpoint=$endpoint")
      android.util.Log.d("CLS", "CLSLogger topicId=$topicId")

      // A failed plugin attach is only logged; `initialize` still resolves true.
      if (enableDiagnosis && !hasDiagnosisPlugin) {
        runCatching {
          clsDataApi?.addPlugin(CLSNetDiagnosisPlugin())?.startPlugin(context)
        }.onSuccess {
          hasDiagnosisPlugin = true
          android.util.Log.d("CLS", "CLSNetDiagnosisPlugin attached by module")
        }.onFailure {
          hasDiagnosisPlugin = false
          android.util.Log.w("CLS", "CLSNetDiagnosisPlugin attach failed", it)
        }
      }

      promise.resolve(true)
    } catch (e: Throwable) {
      // Any throw resets all state, so the next call starts initialization again from scratch.
      hasInitialized = false
      hasDiagnosisPlugin = false
      clsDataApi = null
      android.util.Log.w("CLS", "CLSLogger initialize failed", e)
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun log(level: String, tag: String, message: String, promise: Promise) {
    try {
      // Matching ignores case: "WARNING" becomes "warning" and goes to `CLSLog.w`, while an
      // unknown level such as "trace" falls to debug.
      when (level.lowercase()) {
        "v", "verbose" -> CLSLog.v(tag, message)
        "d", "debug" -> CLSLog.d(tag, message)
        "i", "info" -> CLSLog.i(tag, message)
        "w", "warn", "warning" -> CLSLog.w(tag, message)
        "e", "error" -> CLSLog.e(tag, message)
        else -> CLSLog.d(tag, message)
      }
      promise.resolve(true)
    } catch (e: Throwable) {
      android.util.Log.w("CLS", "CLSLogger log failed", e)
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun tcpPing(host: String, port: Int, promise: Promise) {
    try {
      val emitter = reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

      // The promise only reports that this call returned; ping output and its final result reach
      // JavaScript only through the two emitted events.
      CLSNetDiagnosis.getInstance().tcpPing(
        host,
        port,
        { line ->
          val data = Arguments.createMap()
          data.putString("line", line)
          emitter.emit("CLSNetDiagLine", data)
        },
        { result ->
          val data = Arguments.createMap()
          data.putString("result", result)
          emitter.emit("CLSNetDiagDone", data)
        },
        linkedMapOf("source" to "CLSLogger#tcpPing")
      )

      promise.resolve(true)
    } catch (e: Throwable) {
      android.util.Log.w("CLS", "CLSLogger tcpPing failed", e)
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun sendLog(config: ReadableMap, promise: Promise) {
    try {
      val context = reactApplicationContext.applicationContext
      // Falls back to the SDK's shared instance when the field is null, but `hasInitialized` must
      // still be true.
      val dataApi = clsDataApi ?: runCatching { ClsDataAPI.sharedInstance(context) }.getOrNull()
      if (!hasInitialized || dataApi == null) {
        // Warn only once until the next successful initialize
        if (!hasWarnedUninitialized) {
          hasWarnedUninitialized = true
          android.util.Log.w("CLS", "sendLog skipped because CLSLogger is not initialized")
        }
        promise.resolve(false)
        return
      }
      val logItem = LogItem()
      logItem.SetTime(System.currentTimeMillis())
      val iterator = config.entryIterator
      while (iterator.hasNext()) {
        val entry = iterator.next()
        val key = entry.key
        val value = entry.value
        // Every value becomes a string, for example 3 becomes "3", true becomes "true" and null
        // becomes "".
        val stringValue =
          when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            is ReadableMap -> value.toString()
            null -> ""
            else -> value.toString()
          }

        // Entries with a null or empty key are dropped, not sent.
        if (!key.isNullOrEmpty()) {
          logItem.PushBack(key, stringValue)
        }
      }
      dataApi.trackLog(logItem)
      // Caches the fallback instance so later calls skip the lookup.
      clsDataApi = dataApi
      promise.resolve(true)
    } catch (e: InvalidDataException) {
      CLSLog.printStackTrace(e)
      android.util.Log.w("CLS", "CLSLogger sendLog invalid data", e)
      promise.resolve(false)
    } catch (e: Throwable) {
      android.util.Log.w("CLS", "CLSLogger sendLog failed", e)
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // no-op: required for NativeEventEmitter/on/off usage
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // no-op: required for NativeEventEmitter/on/off usage
  }

  companion object {
    const val NAME = "CLSLogger"
  }
}
