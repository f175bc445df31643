/*
 * Runs APMModule, as APMPackage creates it, against the real MainApplication, and reads the
 * results from ApmPlus's records, flags and common params and from MMKV. Calls that post to the
 * main looper are settled with idle(). since() keeps only the records after a mark taken before
 * the step, so entries left by app start do not count. Uploads happen off the main thread and are
 * awaited by polling, with a 5 s limit.
 */
package com.evleria.rnbridge.apm

import android.os.Looper
import com.apmplus.apm.ApmPlus
import com.evleria.MainActivity
import com.evleria.MainApplication
import com.evleria.utils.mmkv.MMKVUtils
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The APM bridge, lifecycle monitoring and the app start's consent rule, through APMModule as APMPackage creates it. */
@RunWith(RobolectricTestRunner::class)
class APMModuleTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Built lazily on first use, on a bridge context around the test's application.
   */
  private val apm by lazy { APMPackage().createNativeModules(BridgeReactContext(app)).single() as APMModule }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * mark is a record count taken before the step; drop keeps only what came after it.
   */
  private fun since(mark: Int) = ApmPlus.records.drop(mark)
  private fun awaitUploads(atLeast: Int) {
    val deadline = System.currentTimeMillis() + 5000
    while (ApmPlus.records.count { it.kind == "upload" } < atLeast && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  @Test fun consent_startsMonitorIsStoredAndStartsTheNextStart() {
    // No consent is stored at app start, so the monitor is not running yet.
    assertFalse(ApmPlus.started)
    apm.updatePrivacyAuthAgree(); idle()
    assertTrue(ApmPlus.started)
    assertTrue(MMKVUtils.getBoolean("key_is_privacy_auth_agree"))

    // Calling onCreate again acts as a new process start; it reads key_is_privacy_auth_agree and
    // starts the monitor at once.
    app.onCreate() // the next start of the process reads the stored consent
    assertTrue(ApmPlus.initialized && ApmPlus.privacyAgreed && ApmPlus.started)
  }

  @Test fun bridge_userIdParamsEventsAndLogLevels() {
    val mark = ApmPlus.records.size
    // Before updatePrivacyAuthAgree, both the event and the log line are dropped.
    apm.monitorEvent("before_start", null); apm.vLogI("t", "dropped"); idle()
    assertEquals("nothing is collected before the monitor starts", emptyList<Any>(), since(mark))

    apm.updatePrivacyAuthAgree()
    // The empty and null ids are expected not to replace u-42, as the stored value checked below
    // shows.
    apm.setUserId("u-42"); apm.setUserId(""); apm.setUserId(null)
    // Empty and null values are dropped and numbers become strings, so 3.0 stays 3.0.
    apm.setCommonParams(JavaOnlyMap.of("a", 3.0, "b", "", "c", null, "d", "x"))
    apm.monitorEvent("pay", JavaOnlyMap.of("amount", 12.5, "note", "", "ok", true))
    apm.vLogV("t", "v"); apm.vLogD("t", "d"); apm.vLogI("t", "i"); apm.vLogW("t", "w"); apm.vLogE("t", "e")
    idle()

    assertEquals("u-42", MMKVUtils.getString("key_user_id"))
    assertEquals(mapOf("a" to "3.0", "d" to "x"), ApmPlus.commonParams)
    val event = since(mark).single { it.kind == "event" }
    assertEquals("pay", event.name)
    assertEquals(mapOf("amount" to "12.5", "ok" to "true"), event.data)
    // The event carries the user id read from MMKV at the time it is reported.
    assertEquals("u-42", event.userId)
    assertEquals(listOf("V:v", "D:d", "I:i", "W:w", "E:e"),
      since(mark).filter { it.kind == "log" }.map { it.data["level"] + ":" + it.data["msg"] })
  }

  @Test fun lifecycle_tracesActivityAndUploadsWhenProcessGoesToBackground() {
    // Android creates the manifest's providers before Application.onCreate; Robolectric only on demand
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.evleria.androidx-startup")
    apm.updatePrivacyAuthAgree(); idle()
    val mark = ApmPlus.records.size
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Only activity traces after the mark count: one for each lifecycle step of setup, in order.
    assertEquals(listOf("MainActivity#onCreate", "MainActivity#onStart", "MainActivity#onResume"),
      since(mark).filter { it.kind == "trace" }.map { it.name })
    awaitUploads(1) // MainActivity.onCreate's own upload
    val uploads = ApmPlus.records.count { it.kind == "upload" }

    // Stopping the only activity sends the process to the background once the delay below has
    // passed.
    controller.pause().stop()
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) // ProcessLifecycleOwner's stop delay
    awaitUploads(uploads + 1)
    // Exactly one more upload, so the move to the background uploads once, not twice.
    assertEquals(uploads + 1, ApmPlus.records.count { it.kind == "upload" })
  }
}
