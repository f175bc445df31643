/*
 * Tests the WeChat callback activity by having the open SDK build real callback intents and then
 * launching the activity with them under Robolectric. Each test starts with no pending response,
 * no listener and no current React context on the app's ReactHostImpl. setCurrentContext puts a
 * bridge context into the host's private reference, so the activity can emit WeChat_Resp through
 * emitter. Without a context, the activity is expected to keep the response in static pendingResp,
 * register reactListener on the host and start MainActivity; that listener delivers the response
 * once a context initialises. tearDown clears the context and the listener so no state carries
 * over.
 */
package com.evleria.wxapi

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import com.evleria.MainActivity
import com.evleria.shadows.mockCatalystInstance
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.runtime.ReactHostImpl
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.OpenWebview
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * WeChat's part is played with the open SDK's own sender (MMessageActV2.send, which adds the
 * message-format fields and checksum that IWXAPI.handleIntent checks), from a context named as
 * WeChat's package; the activity then receives that intent.
 * The SDK's classes are version 51 without stack-map frames (built for dex), which the JVM refuses
 * to load; instrumenting them has Robolectric rewrite them with frames.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class WXEntryActivityTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Holds only while the app is a ReactApplication whose host is a ReactHostImpl; otherwise the
   * casts throw.
   */
  private val host get() = (app as ReactApplication).reactHost as ReactHostImpl
  private lateinit var emitter: RCTDeviceEventEmitter
  private lateinit var ctx: BridgeReactContext

  /**
   * The cast to T is unchecked, so a wrong type fails only where the value is used.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> hostField(name: String) =
    ReactHostImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.get(host) as T

  /**
   * The host's current context is its private bridgelessReactContextRef (an internal
   * BridgelessAtomicRef; erased, it holds any ReactContext): [ctx] is set there, null resets it.
   */
  private fun setCurrentContext(ctx: BridgeReactContext?) {
    val ref = hostField<Any>("bridgelessReactContextRef")
    if (ctx == null) ref.javaClass.getMethod("reset").invoke(ref)
    else ref.javaClass.getMethod("setValue", Any::class.java).invoke(ref, ctx)
  }

  @Before fun setUp() {
    // These statics outlive each test in the same process, so they are reset first.
    WXEntryActivity.pendingResp = null
    WXEntryActivity.reactListener = null
    emitter = Mockito.mock(RCTDeviceEventEmitter::class.java)
    val catalyst = mockCatalystInstance()
    // Events the activity sends to JS land on emitter, where emitted() captures them.
    Mockito.doReturn(emitter).`when`(catalyst).getJSModule(RCTDeviceEventEmitter::class.java)
    ctx = BridgeReactContext(app).apply { initializeWithInstance(catalyst) }
    // Tests start without a current context; those that need one set it themselves.
    setCurrentContext(null)
  }

  @After fun tearDown() {
    setCurrentContext(null)
    // A listener left behind by a delivery without a context would otherwise stay on the host.
    WXEntryActivity.reactListener?.let { host.removeReactInstanceEventListener(it) }
  }

  /** What WeChat sends back to the app: the SDK's message format around [fill]'s bundle. */
  private fun fromWeChat(fill: (Bundle) -> Unit): Intent {
    // Reports WeChat's package name, so the SDK marks the message as coming from WeChat.
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME
    }
    val args = MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
      launchMode = 0
      bundle = Bundle().also(fill).apply {
        putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
      }
    }
    // Fails if the SDK refuses to send; the intent it sent is then read back as the next started
    // activity.
    assertTrue(MMessageActV2.send(wechat, args))
    return shadowOf(app).nextStartedActivity
  }

  /**
   * Separate overloads because responses and requests each serialise through their own toBundle.
   */
  private fun deliver(resp: BaseResp) = launch(fromWeChat { resp.toBundle(it) })
  private fun deliver(req: BaseReq) = launch(fromWeChat { req.toBundle(it) })
  /**
   * Only create() is run, so the activity must handle the intent and finish within onCreate.
   */
  private fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()

  private fun emitted(): ReadableMap {
    val params = ArgumentCaptor.forClass(Any::class.java)
    // Exactly one WeChat_Resp emit is required; the ?: "" only satisfies Kotlin's non-null
    // parameter, since Mockito's eq returns null for objects.
    Mockito.verify(emitter, Mockito.times(1)).emit(eq("WeChat_Resp") ?: "", params.capture())
    return params.value as ReadableMap
  }

  @Test fun authResponse_withReactContext_reachesJsAndFinishes() {
    setCurrentContext(ctx)
    val intent = fromWeChat {
      SendAuth.Resp().apply {
        errCode = BaseResp.ErrCode.ERR_OK; errStr = "ok"; openId = "open-1"; transaction = "tx-1"
        code = "auth-code"; state = "st-9"; url = "https://wx.example/cb"; lang = "zh_CN"; country = "CN"
      }.toBundle(it)
    }
    // The intent must resolve to WXEntryActivity, and it must be exported.
    val target = app.packageManager.getActivityInfo(intent.component!!, 0)
    assertEquals(WXEntryActivity::class.java.name, target.name)
    assertTrue("WeChat (another app) must be able to start it", target.exported)

    val activity = launch(intent)
    val map = emitted()
    // One response gives exactly one event.
    Mockito.verifyNoMoreInteractions(emitter)
    assertEquals(0, map.getInt("errCode"))
    assertEquals(
      mapOf("errStr" to "ok", "openId" to "open-1", "transaction" to "tx-1", "type" to "SendAuth.Resp",
        "code" to "auth-code", "state" to "st-9", "url" to "https://wx.example/cb", "lang" to "zh_CN", "country" to "CN"),
      listOf("errStr", "openId", "transaction", "type", "code", "state", "url", "lang", "country")
        .associateWith { map.getString(it) })
    // Delivered at once, so nothing is left pending and the activity finishes.
    assertTrue(activity.isFinishing)
    assertNull(WXEntryActivity.pendingResp)
  }

  @Test fun payMiniProgramAndOtherResponses_carryTheirFields() {
    setCurrentContext(ctx)
    // Each response type's own fields are copied, and type names the response class.
    deliver(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; returnKey = "rk-1"; prepayId = "p-1" })
    emitted().let {
      assertEquals("PayReq.Resp", it.getString("type"))
      assertEquals("rk-1", it.getString("returnKey"))
      assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, it.getInt("errCode"))
    }

    Mockito.clearInvocations(emitter)
    deliver(WXLaunchMiniProgram.Resp().apply { extMsg = "{\"from\":\"mini\"}" })
    emitted().let {
      assertEquals("WXLaunchMiniProgramReq.Resp", it.getString("type"))
      // The extMsg value is given under both extraData and extMsg.
      assertEquals("{\"from\":\"mini\"}", it.getString("extraData"))
      assertEquals("{\"from\":\"mini\"}", it.getString("extMsg"))
    }

    Mockito.clearInvocations(emitter)
    val activity = deliver(OpenWebview.Resp().apply { result = "r"; errStr = "done" })
    emitted().let {
      // A response with no type name of its own gives its numeric command type as a string.
      assertEquals(ConstantsAPI.COMMAND_OPEN_WEBVIEW.toString(), it.getString("type"))
      assertEquals("done", it.getString("errStr"))
    }
    assertTrue(activity.isFinishing)
  }

  @Test fun response_withoutReactContext_isKeptUntilContextInitialised() {
    // Null because setUp reset the context.
    assertNull(host.currentReactContext)
    val resp = SendAuth.Resp().apply { code = "late-code"; state = "s" }
    val activity = deliver(resp)

    // Nothing is emitted while there is no context.
    Mockito.verifyNoInteractions(emitter)
    assertEquals("late-code", (WXEntryActivity.pendingResp as SendAuth.Resp).code)
    val listener = WXEntryActivity.reactListener!!
    // The listener sits in the host's internal listener list.
    assertTrue(hostField<List<ReactInstanceEventListener>>("reactInstanceEventListeners").contains(listener))
    val main = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, main.component?.className)
    val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    // The mask ignores any other flags; all three must be set.
    assertEquals(flags, main.flags and flags)
    // start() runs on the host's background executor: it sets its start task and makes the host's own
    // context, then stops at native code. Waited for, so it cannot set that context after tearDown's reset.
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 20 ms, for up to 5 s.
    while ((hostField<Any?>("startTask") == null || host.currentReactContext == null) &&
      System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertNotNull("host started", hostField<Any?>("startTask"))
    assertTrue(activity.isFinishing)

    // Stands for the context coming up: the listener must emit the kept response, unregister
    // itself and clear both statics.
    listener.onReactContextInitialized(ctx)
    assertEquals("late-code", emitted().getString("code"))
    assertNull(WXEntryActivity.reactListener)
    assertNull(WXEntryActivity.pendingResp)
    assertFalse(hostField<List<ReactInstanceEventListener>>("reactInstanceEventListeners").contains(listener))
  }

  @Test fun showMessageRequest_opensMainActivityWithExtInfo() {
    fun show(ext: String?): Pair<Activity, Intent> {
      val req = ShowMessageFromWX.Req().apply {
        message = WXMediaMessage(WXAppExtendObject()).apply { messageExt = ext; title = "t" }
      }
      val activity = deliver(req)
      return activity to shadowOf(app).nextStartedActivity
    }
    for ((ext, data) in listOf(
      "https://shop.example/p?id=1" to "https://shop.example/p?id=1",
      "exampleapp://app/order?id=7" to "exampleapp://app/order?id=7",
      "id=7&x=a b" to "exampleapp://app/wechat?extInfo=id%3D7%26x%3Da%20b")) {
      val (activity, main) = show(ext)
      assertEquals(MainActivity::class.java.name, main.component?.className)
      assertEquals(Intent.ACTION_VIEW, main.action)
      assertEquals(ext, main.getStringExtra("extInfo"))
      assertEquals(data, main.dataString)
      assertTrue(activity.isFinishing)
    }
    // With no extInfo, MainActivity is still started, but with no data and no extra.
    val (activity, main) = show(null)
    assertEquals(MainActivity::class.java.name, main.component?.className)
    assertNull(main.data)
    assertFalse(main.hasExtra("extInfo"))
    assertTrue(activity.isFinishing)
  }

  @Test fun intentNotFromWeChat_finishes() {
    // An intent without the SDK's fields is not handled: nothing is started or emitted, and the
    // activity just finishes.
    val activity = launch(Intent(app, WXEntryActivity::class.java))
    assertTrue(activity.isFinishing)
    assertNull(shadowOf(app).nextStartedActivity)
    Mockito.verifyNoInteractions(emitter)
  }
}
