/*
 * Drives the manifest's MainApplication and a MainActivity started from its launcher intent under
 * Robolectric, then inspects the results. It checks the APM records that ApmPlus exposes, the
 * navigation bar, how the content view handles insets, the intent kept after a deep link, and the
 * fixed font scale and density. The application's onCreate has already run when each test begins,
 * so start traces and monitor state are read without creating anything.
 */
package com.evleria

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.apmplus.apm.ApmPlus
import com.evleria.utils.apm.APMUtils
import com.facebook.react.ReactApplication
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** App start, main screen, deep link and display scale: the Application from the manifest, MainActivity from its launcher intent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * The cast fails unless the manifest's Application is MainApplication.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)).setup()

  @Test fun appStart_recordsTracesAndInitialisesMonitorWithoutStarting() {
    val traces = ApmPlus.records.filter { it.kind == "trace" && it.name.startsWith("application_") }.map { it.name }
    // Only the last three are compared, so older application_ entries already in records do not
    // matter; they must be phases 1, 2 and 3, in that order.
    assertEquals(listOf("application_1", "application_2", "application_3"), traces.takeLast(3))
    assertTrue(ApmPlus.pageLoadEnabled)
    assertTrue(ApmPlus.initialized)
    assertFalse("no consent stored: not started", ApmPlus.started)
    assertNotNull((app as ReactApplication).reactHost)
  }

  @Test fun mainActivity_showsSplashWhiteBarPadsBottomAndUploadsLog() {
    // Started by hand because no consent is stored; APMModuleTest shows that nothing is recorded
    // before the monitor starts.
    APMUtils.startMonitor()
    val activity = launch().get()
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    // getMainComponentName is protected on ReactActivity, so it is read by reflection.
    assertEquals("EvleRia", MainActivity::class.java.getDeclaredMethod("getMainComponentName").apply { isAccessible = true }.invoke(activity))
    assertEquals(Color.WHITE, activity.window.navigationBarColor)
    assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightNavigationBars)

    val content = activity.findViewById<View>(android.R.id.content)!!
    // Only the bottom inset, 40, should become padding; left 1, top 2 and right 3 are expected to
    // pass on untouched.
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 40)).build()
    val rest = ViewCompat.dispatchApplyWindowInsets(content, insets)
    assertEquals(listOf(0, 0, 0, 40), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
    // The returned insets keep 1, 2 and 3 and have a bottom of 0, which shows the bottom inset was
    // consumed.
    assertEquals(Insets.of(1, 2, 3, 0), rest.getInsets(WindowInsetsCompat.Type.systemBars()))

    val deadline = System.currentTimeMillis() + 5000
    // The upload runs on another thread, so the test polls every 20 ms for up to 5 s rather than
    // idling the main looper.
    while (ApmPlus.records.none { it.kind == "upload" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue("log upload launched", ApmPlus.records.any { it.kind == "upload" })
    println("started ${activity.javaClass.name}: splash showing, component EvleRia, white navigation bar, " +
      "content padded by the bottom inset (${content.paddingBottom}px), APM: ${ApmPlus.records.map { it.kind + ":" + it.name }}")
  }

  @Test fun deepLink_becomesTheIntent() {
    val controller = launch()
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://app/order?id=7"))
    controller.newIntent(link)
    // onNewIntent is expected to call setIntent, so the activity holds the very object that was
    // passed.
    assertSame(link, controller.get().intent)
    assertEquals("exampleapp://app/order?id=7", controller.get().intent.dataString)
    val noData = Intent(Intent.ACTION_VIEW)
    // A VIEW intent with no data still replaces the intent and does not finish the activity.
    controller.newIntent(noData)
    assertSame(noData, controller.get().intent)
    assertFalse(controller.get().isFinishing)
  }

  /**
   * xxhdpi and a 1.3 font scale give the device non-default values, so reading 1.0 and the stable
   * density shows that the app overrides them.
   */
  @Test @Config(qualifiers = "xxhdpi", fontScale = 1.3f)
  fun displayScale_fixedOnAppActivityAndAfterConfigurationChange() {
    val stable = android.util.DisplayMetrics.DENSITY_DEVICE_STABLE
    val controller = launch()
    for (res in listOf(app.resources, controller.get().resources)) {
      assertEquals(1.0f, res.configuration.fontScale)
      assertEquals(stable, res.displayMetrics.densityDpi)
    }
    // Both the global configuration and the change given to the controller use 1.5 and density
    // 480, and neither may reach the activity's resources.
    RuntimeEnvironment.setFontScale(1.5f)
    controller.configurationChange(android.content.res.Configuration(app.resources.configuration).apply { fontScale = 1.5f; densityDpi = 480 })
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1.0f, controller.get().resources.configuration.fontScale)
    assertEquals(stable, controller.get().resources.displayMetrics.densityDpi)
  }
}
