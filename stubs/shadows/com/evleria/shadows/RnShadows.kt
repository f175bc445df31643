// Robolectric shadows standing in for React Native's JNI layer (SoLoader, fbjni, native maps and arrays, the bridgeless start's hybrid classes), which cannot load on a JVM.
package com.evleria.shadows

import android.content.Context
import com.facebook.react.bridge.*
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoFileLoader
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** No .so files on the JVM: SoLoader.init does nothing and every library "loads". */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(c: Context, flags: Int) {}
    @JvmStatic @Implementation fun init(c: Context, flags: Int, l: SoFileLoader?) {}
    @JvmStatic @Implementation fun init(c: Context, exo: Boolean) {}
    @JvmStatic @Implementation fun init(c: Context, m: ExternalSoMapping?) {}
    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
    @JvmStatic @Implementation fun loadLibrary(name: String, flags: Int): Boolean = true
  }
}

/** fbjni's HybridData loads libfbjni in its static initializer through NativeLoader. */
@Implements(NativeLoader::class)
class ShadowNativeLoader {
  companion object {
    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true
    @JvmStatic @Implementation fun loadLibrary(name: String, flags: Int): Boolean = true
    /**
     * Reports true even though NativeLoader.init was never called, where the real NativeLoader
     * reports false until a delegate has been set.
     */
    @JvmStatic @Implementation fun isInitialized(): Boolean = true
  }
}

/** WritableNativeMap (used by Arguments.createMap and PromiseImpl.reject) backed by a JavaOnlyMap instead of C++. */
@Implements(NativeMap::class)
open class ShadowNativeMap {
  val map = JavaOnlyMap()
  @Implementation override fun toString(): String = map.toString()
}

@Implements(ReadableNativeMap::class)
open class ShadowReadableNativeMap : ShadowNativeMap() {
  @Implementation fun hasKey(k: String) = map.hasKey(k)
  @Implementation fun isNull(k: String) = map.isNull(k)
  @Implementation fun getBoolean(k: String) = map.getBoolean(k)
  @Implementation fun getDouble(k: String) = map.getDouble(k)
  @Implementation fun getInt(k: String) = map.getInt(k)
  @Implementation fun getLong(k: String) = map.getLong(k)
  @Implementation fun getString(k: String) = map.getString(k)
  @Implementation fun getArray(k: String) = map.getArray(k)
  @Implementation fun getMap(k: String) = map.getMap(k)
  @Implementation fun getType(k: String) = map.getType(k)
  @Implementation fun getDynamic(k: String) = map.getDynamic(k)
  @Implementation fun getEntryIterator() = map.entryIterator
  @Implementation fun keySetIterator() = map.keySetIterator()
  @Implementation fun toHashMap() = map.toHashMap()
  @Implementation override fun hashCode() = map.hashCode()
  @Implementation override fun equals(other: Any?) = other is ReadableMap && map.toHashMap() == other.toHashMap()
}

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  @Implementation fun putBoolean(k: String, v: Boolean) = map.putBoolean(k, v)
  @Implementation fun putDouble(k: String, v: Double) = map.putDouble(k, v)
  @Implementation fun putInt(k: String, v: Int) = map.putInt(k, v)
  @Implementation fun putLong(k: String, v: Long) = map.putLong(k, v)
  @Implementation fun putNull(k: String) = map.putNull(k)
  @Implementation fun putString(k: String, v: String?) = map.putString(k, v)
  @Implementation fun putMap(k: String, v: ReadableMap?) = map.putMap(k, v)
  @Implementation fun putArray(k: String, v: ReadableArray?) = map.putArray(k, v)
  @Implementation fun merge(src: ReadableMap) = map.merge(src)
  /**
   * Returns a JavaOnlyMap, unlike WritableNativeMap, whose copy is another native map, so casting
   * the copy to a native map type fails here.
   */
  @Implementation fun copy(): WritableMap = JavaOnlyMap.deepClone(map)
}

/** WritableNativeArray (Arguments.createArray, PromiseImpl.reject) backed by a JavaOnlyArray. */
@Implements(NativeArray::class)
open class ShadowNativeArray {
  val list = JavaOnlyArray()
  @Implementation override fun toString(): String = list.toString()
}

@Implements(ReadableNativeArray::class)
open class ShadowReadableNativeArray : ShadowNativeArray() {
  @Implementation fun size() = list.size()
  @Implementation fun isNull(i: Int) = list.isNull(i)
  @Implementation fun getBoolean(i: Int) = list.getBoolean(i)
  @Implementation fun getDouble(i: Int) = list.getDouble(i)
  @Implementation fun getInt(i: Int) = list.getInt(i)
  @Implementation fun getLong(i: Int) = list.getLong(i)
  @Implementation fun getString(i: Int) = list.getString(i)
  @Implementation fun getType(i: Int) = list.getType(i)
  @Implementation fun getDynamic(i: Int) = list.getDynamic(i)
  @Implementation fun toArrayList() = list.toArrayList()
}

@Implements(WritableNativeArray::class)
class ShadowWritableNativeArray : ShadowReadableNativeArray() {
  @Implementation fun pushNull() = list.pushNull()
  @Implementation fun pushBoolean(v: Boolean) = list.pushBoolean(v)
  @Implementation fun pushDouble(v: Double) = list.pushDouble(v)
  @Implementation fun pushInt(v: Int) = list.pushInt(v)
  @Implementation fun pushLong(v: Long) = list.pushLong(v)
  @Implementation fun pushString(v: String?) = list.pushString(v)
  @Implementation fun pushArray(v: ReadableArray?) = list.pushArray(v)
  @Implementation fun pushMap(v: ReadableMap?) = list.pushMap(v)
}

/** Bridgeless ReactHost creation constructs a HermesInstance (JNI); instrumenting it turns its natives into no-ops. */
@Implements(com.facebook.react.runtime.hermes.HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    /**
     * The HybridData has no C++ peer, so no Hermes runtime is created, unlike HermesInstance,
     * which allocates one natively at this point.
     */
    @JvmStatic @Implementation fun initHybrid(allocInOldGenBeforeTTI: Boolean): com.facebook.jni.HybridData = com.facebook.jni.HybridData()
  }
}

@Implements(com.facebook.react.fabric.ComponentFactory::class)
class ShadowComponentFactory {
  companion object {
    @JvmStatic @Implementation fun initHybrid(): com.facebook.jni.HybridData = com.facebook.jni.HybridData()
  }
}

/** void natives of instrumented classes become no-ops; these only need to be instrumented. */
@Implements(com.facebook.react.defaults.DefaultComponentsRegistry::class) class ShadowDefaultComponentsRegistry
@Implements(className = "com.facebook.react.fabric.SurfaceHandlerBinding") class ShadowSurfaceHandlerBinding  // Kotlin-internal class

/** A CatalystInstance mock whose getJSModule(cls) returns a mock of exactly cls. */
fun mockCatalystInstance(): com.facebook.react.bridge.CatalystInstance =
    org.mockito.Mockito.mock(com.facebook.react.bridge.CatalystInstance::class.java) { inv ->
      if (inv.method.name == "getJSModule") org.mockito.Mockito.mock(inv.getArgument<Class<*>>(0))
      else org.mockito.Mockito.RETURNS_DEEP_STUBS.answer(inv)
    }
