/*
 * Every accessor fetches MMKV.defaultMMKV() on each call rather than keeping it, so all callers
 * read and write one default store. getString yields null for a key that was never written.
 */
package com.evleria.utils.mmkv

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * Key-value storage over MMKV. init must run first (MainApplication.onCreate).
 */
object MMKVUtils {

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    /** false when the key was never stored */
    fun getBoolean(key: String): Boolean = MMKV.defaultMMKV().decodeBool(key, false)

    fun getString(key: String): String? = MMKV.defaultMMKV().decodeString(key, null)

    fun put(key: String, value: Boolean) {
        MMKV.defaultMMKV().encode(key, value)
    }

    fun put(key: String, value: String) {
        MMKV.defaultMMKV().encode(key, value)
    }
}
