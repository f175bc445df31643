package com.evleria

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 应用版本模块 - React Native 原生模块
 * 用于获取应用版本信息、系统信息等
 */
class AppVersionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module by this exact string, so renaming it breaks every call from the
     * JS side.
     */
    override fun getName(): String {
        return "AppVersionModule"
    }

    /**
     * 获取应用版本名称
     */
    @ReactMethod
    fun getVersionName(promise: Promise) {
        try {
            val context = reactApplicationContext
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can be null when the manifest sets none, and JS then receives null.
            promise.resolve(pInfo.versionName)
        } catch (e: Exception) {
            // All three version methods reject with the same VERSION_ERROR code, so JS can tell
            // them apart only by the message.
            promise.reject("VERSION_ERROR", "Failed to get version name: ${e.message}", e)
        }
    }

    /**
     * 获取应用版本号
     */
    @ReactMethod
    fun getVersionCode(promise: Promise) {
        try {
            val context = reactApplicationContext
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28. Older devices fall back to the int
            // versionCode, widened so that both branches give a Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            promise.resolve(versionCode)
        } catch (e: Exception) {
            promise.reject("VERSION_ERROR", "Failed to get version code: ${e.message}", e)
        }
    }

    /**
     * 获取完整版本信息
     */
    @ReactMethod
    fun getVersionInfo(promise: Promise) {
        try {
            val context = reactApplicationContext
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = pInfo.versionName
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            
            val resultMap = Arguments.createMap().apply {
                putString("versionName", versionName)
                // A Double holds integers exactly only up to 2^53, so a very large long version
                // code could lose precision here.
                putDouble("versionCode", versionCode.toDouble()) // RN Bridge uses Double for numbers
            }
            promise.resolve(resultMap)
        } catch (e: Exception) {
            promise.reject("VERSION_ERROR", "Failed to get version info: ${e.message}", e)
        }
    }

    /**
     * 获取品牌
     */
    @ReactMethod
    fun getBrand(promise: Promise) {
        try {
            promise.resolve(Build.BRAND)
        } catch (e: Exception) {
            promise.reject("BRAND_ERROR", "Failed to get brand: ${e.message}", e)
        }
    }
}
