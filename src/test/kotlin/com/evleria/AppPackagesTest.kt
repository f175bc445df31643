/*
 * Exercises the real MainApplication host under Robolectric. It reads the host's package list by
 * reflection, collects module names the way React Native does for each kind of package, and calls
 * AppUpdateModule and AppVersionModule through PromiseImpl. Modules are found by Kotlin type only
 * in packages that create them eagerly, because BaseReactPackage entries build their modules
 * lazily from info providers. Promise results are read synchronously, so the helpers assume each
 * call settles before it returns.
 */
package com.evleria

import android.content.Intent
import android.os.Build
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The packages MainApplication's React host registers, and the app update and version modules. */
@RunWith(RobolectricTestRunner::class)
class AppPackagesTest {
  /**
   * A getter, not a stored value, so each use reads Robolectric's current application for the
   * running test.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Built once per test instance on first use, after Robolectric has set up the application.
   */
  private val ctx by lazy { BridgeReactContext(app) }

  private fun packages(): List<ReactPackage> {
    val host = (app as ReactApplication).reactNativeHost
    @Suppress("UNCHECKED_CAST")
    return ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<ReactPackage>
  }

  /** JS name -> module, as React Native builds them from each kind of package */
  private fun moduleNames(): List<String> = packages().flatMap { p ->
    if (p is BaseReactPackage) p.getReactModuleInfoProvider().getReactModuleInfos().keys.toList()
    else p.createNativeModules(ctx).map { it.name }
  }

  private inline fun <reified T : NativeModule> module(): T =
    packages().flatMap { if (it is BaseReactPackage) emptyList() else it.createNativeModules(ctx) }.filterIsInstance<T>().single()

  /** resolved value, or the rejection's code */
  private fun call(block: (PromiseImpl) -> Unit): Any? {
    var got: Any? = null
    // The reject callback's first argument is the error map. Only its code is kept, with a prefix
    // so it cannot be mistaken for a resolved string.
    block(PromiseImpl({ got = it[0] }, { got = "rejected:" + (it[0] as ReadableMap).getString("code") }))
    // Read as soon as block returns, so a promise settled later on another thread would give null.
    return got
  }

  @Test fun hostPackages_yieldEveryModuleAndViewManagerByJsName() {
    // The library's own webview package must be gone from the host list; ApmRNCWebViewPackage
    // takes its place.
    assertTrue(packages().none { it.javaClass.name == "com.reactnativecommunity.webview.RNCWebViewPackage" })
    val modules = moduleNames()
    for (name in listOf("CLSLogger", "CustomWebViewModule", "AppUpdateModule", "AppVersionModule", "RCTWeChat",
        "APMModule", "RNCWebViewModule", "SplashScreen", "Pushy", "AppState")) {
      // Exactly one module for each name, so a duplicate from two packages would count 2 and fail.
      assertEquals(name, 1, modules.count { it == name })
    }
    // BaseReactPackage entries are skipped here, so any managers they supply are not counted.
    val managers = packages().filter { it !is BaseReactPackage }.flatMap { it.createViewManagers(ctx) }.map { it.name }
    assertEquals(listOf("RNCWebView", "RNTenpayWebView"), managers.sorted())
  }

  @Test fun installApk_startsInstallerThroughFileProvider() {
    // The APK sits under filesDir/update, a location the FileProvider accepts, as the content URI
    // below shows.
    val apk = File(app.filesDir, "update/app-4.0.1.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
    assertEquals(true, call { module<AppUpdateModule>().installApk(apk.path, it) })
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The file keeps its relative path update/app-4.0.1.apk behind the provider's files path name.
    assertEquals("content://com.evleria.fileprovider/files/update/app-4.0.1.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The flags must equal exactly these two; any extra flag fails the comparison.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
  }

  @Test fun installApk_rejectsMissingFileAndFileOutsideProviderPaths() {
    val updater = module<AppUpdateModule>()
    assertEquals("rejected:FILE_NOT_FOUND", call { updater.installApk(File(app.filesDir, "none.apk").path, it) })
    val outside = File.createTempFile("outside", ".apk")
    // A temp file lies outside the provider paths and is expected to reject with INSTALL_ERROR,
    // while the missing file rejects earlier with FILE_NOT_FOUND.
    assertEquals("rejected:INSTALL_ERROR", call { updater.installApk(outside.path, it) })
    // Neither rejection may start an activity.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun appVersion_answersFromPackageInfoAndBrand() {
    val version = module<AppVersionModule>()
    assertEquals("4.0.0", call { version.getVersionName(it) })
    // The version code resolves as a Long, so the expected value is 53L rather than 53.
    assertEquals(53L, call { version.getVersionCode(it) })
    assertEquals(Build.BRAND, call { version.getBrand(it) })
    val info = call { version.getVersionInfo(it) } as ReadableMap
    assertEquals("4.0.0", info.getString("versionName"))
    // In the map the code reads back as a double, because ReadableMap holds numbers as doubles.
    assertEquals(53.0, info.getDouble("versionCode"), 0.0)
  }
}
