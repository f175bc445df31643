/*
 * Tests CLSLoggerModule as CLSLoggerPackage builds it, on a bridge context whose device event
 * emitter is a Mockito mock, so the emitted events can be captured. initialize takes a config map.
 * sendLog is checked through the file under filesDir/cls named after the topic, which holds one
 * line per item. log is checked through Robolectric's ShadowLog, and tcpPing through the
 * CLSNetDiagLine and CLSNetDiagDone events it emits against a loopback ServerSocket. call reads
 * promise results synchronously and turns any rejection into the string rejected.
 */
package com.evleria.cls

import android.util.Log
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CLSLoggerModuleTest {
  private lateinit var ctx: BridgeReactContext
  private lateinit var emitter: DeviceEventManagerModule.RCTDeviceEventEmitter
  private lateinit var module: CLSLoggerModule
  /**
   * Loopback only, so the ping tests never leave the machine.
   */
  private val loopback = InetAddress.getByName("127.0.0.1")

  @Before
  fun setUp() {
    ctx = BridgeReactContext(RuntimeEnvironment.getApplication())
    emitter = Mockito.mock(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    // Deep stubs make any other call on the catalyst instance return mocks instead of null.
    val catalyst = Mockito.mock(CatalystInstance::class.java, Mockito.RETURNS_DEEP_STUBS)
    Mockito.`when`(catalyst.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java))
      .thenReturn(emitter)
    // Ties the context to the mock, so getJSModule for the emitter returns the mock set up above.
    ctx.initializeWithInstance(catalyst)
    module = newModule()
  }

  /**
   * single() also checks that the package creates exactly one module.
   */
  private fun newModule() = CLSLoggerPackage().createNativeModules(ctx).single() as CLSLoggerModule

  private fun call(block: (PromiseImpl) -> Unit): Any? {
    var got: Any? = null
    block(PromiseImpl({ args -> got = args[0] }, { _ -> got = "rejected" }))
    return got
  }

  /**
   * The config is read as alternating keys and values; for example, init("topicId", "t") builds
   * {topicId: t}.
   */
  private fun init(vararg config: Any?) = call { module.initialize(JavaOnlyMap.of(*config), it) }

  private fun logLines(topic: String): List<String> =
    File(ctx.filesDir, "cls/$topic.log").let { if (it.exists()) it.readLines() else emptyList() }

  // Starts a tcpPing and returns the result of its single CLSNetDiagDone event.
  private fun ping(port: Int): String {
    // Earlier emits are cleared, so times(1) counts only this ping's done event.
    Mockito.clearInvocations(emitter)
    assertEquals(true, call { module.tcpPing("127.0.0.1", port, it) })
    val done = ArgumentCaptor.forClass(Any::class.java)
    // The timeout waits up to 5 s for the background diagnosis. In Kotlin, eq returns null, so ?:
    // "" satisfies the non-null parameter type.
    Mockito.verify(emitter, Mockito.timeout(5000).times(1)).emit(eq("CLSNetDiagDone") ?: "", done.capture())
    // At least one progress line must also have been emitted.
    Mockito.verify(emitter, Mockito.atLeastOnce()).emit(eq("CLSNetDiagLine") ?: "", any())
    return (done.value as ReadableMap).getString("result")!!
  }

  @Test
  fun initializeSendLogAndTcpPingWork() {
    assertEquals(true, init("topicId", "topic-job"))
    val nested = JavaOnlyMap.of("x", "y")
    // The keys cover a number, a boolean, a nested map, a null and an empty key.
    val fields = JavaOnlyMap.of("a", 1.0, "b", true, "c", nested, "d", null, "", "x", "s", "str")
    val before = System.currentTimeMillis()
    assertEquals(true, call { module.sendLog(fields, it) })

    val lines = logLines("topic-job")
    assertEquals(1, lines.size)
    val item = JSONObject(lines[0])
    // time is in milliseconds since the epoch and must fall within the span of the sendLog call.
    assertTrue(item.getLong("time") in before..System.currentTimeMillis())
    val contents = item.getJSONObject("contents")
    // Every value becomes a string: 1.0 stays 1.0, the nested map becomes its toString, null
    // becomes empty, and the entry with an empty key is left out.
    val expected = mapOf("a" to "1.0", "b" to "true", "c" to nested.toString(), "d" to "", "s" to "str")
    assertEquals(expected, contents.keys().asSequence().associateWith { contents.get(it) })

    // use closes the server only after the ping has seen its done event.
    val result = ServerSocket(0, 50, loopback).use { ping(it.localPort) }
    assertTrue(result.isNotEmpty())
  }

  @Test
  fun initializeRefusesBlankTopicAndStartsOnlyOnce() {
    // sendLog before any initialize resolves false.
    assertEquals(false, call { module.sendLog(JavaOnlyMap.of("k", "v"), it) })
    // A topic of only spaces counts as blank and is refused.
    assertEquals(false, init("topicId", "   "))
    assertEquals(false, call { module.sendLog(JavaOnlyMap.of("k", "v"), it) })

    assertEquals(true, init("topicId", "topic-first"))
    // The second call must not restart with the new topic: logs still go to the first one.
    assertEquals(true, init("topicId", "topic-second"))
    assertEquals(true, call { module.sendLog(JavaOnlyMap.of("k", "v"), it) })
    assertEquals(1, logLines("topic-first").size)
    assertEquals(emptyList<String>(), logLines("topic-second"))
  }

  @Test
  fun logMapsLevelNamesIgnoringCaseAndInitOptionsApply() {
    assertEquals(true, init("topicId", "topic-log"))
    // Level names match ignoring case, a single letter such as e counts, and an unknown name falls
    // back to DEBUG.
    val levels = mapOf("WARN" to Log.WARN, "e" to Log.ERROR, "Info" to Log.INFO, "VERBOSE" to Log.VERBOSE,
      "bogus" to Log.DEBUG)
    for (level in levels.keys) {
      assertEquals(true, call { module.log(level, "tag-$level", "msg-$level", it) })
    }
    for ((level, type) in levels) {
      val entry = ShadowLog.getLogsForTag("tag-$level").single()
      assertEquals(type, entry.type)
      assertEquals("msg-$level", entry.msg)
    }

    // Diagnosis is off by default; enableLog=false given to a fresh module's initialize silences the SDK log.
    val attached = { ShadowLog.getLogsForTag("CLS").count { it.msg == "CLSNetDiagnosisPlugin attached by module" } }
    // The first module's init did not ask for diagnosis, so the attach message is absent.
    assertEquals(0, attached())
    // A fresh module is needed because initialize starts only once per module.
    module = newModule()
    assertEquals(true, init("topicId", "topic-quiet", "enableLog", false, "enableDiagnosis", true))
    assertEquals(1, attached())
    assertEquals(true, call { module.log("e", "tag-quiet", "hidden", it) })
    // With enableLog false, even an error-level line writes nothing under its tag.
    assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("tag-quiet"))
  }

  @Test
  fun tcpPingToClosedPortReportsDifferently() {
    // The port is taken while the socket listens, then reused after close, so the second ping
    // meets a closed port.
    val server = ServerSocket(0, 50, loopback)
    val port = server.localPort
    val open = server.use { ping(port) }
    val closed = ping(port)
    assertNotEquals(open, closed)
    // success is a count in the result JSON: above zero while the port listened, zero once it was
    // closed.
    assertTrue(JSONObject(open).getInt("success") > 0)
    assertEquals(0, JSONObject(closed).getInt("success"))
  }
}
