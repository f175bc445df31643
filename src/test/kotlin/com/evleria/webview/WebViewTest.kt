/*
 * Runs the WebView module, both view-manager packages and the referer-rewriting clients under
 * Robolectric, with every plain-HTTP fetch sent through a loopback HttpServer installed as the
 * JVM's http proxy. setUp wires a bridge React context whose catalyst hands out uiManager and a
 * messaging JS module that always allows loads. It then starts the server and only afterwards
 * points the proxy at it. tearDown waits for background navigation fetches, stops the server and
 * restores the proxy properties, the global referer and the monitor. Tests compare hits, the
 * server's request log, and jsAsked, the URLs the JS side was asked about, against expected lists.
 */
package com.evleria.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.os.Looper
import android.webkit.*
import app.webview.referer.CustomWebViewClient as RefererPackageClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import com.apmplus.hybrid.webview.HybridMonitorManager
import com.evleria.shadows.mockCatalystInstance
import com.evleria.utils.apm.APMUtils
import com.facebook.react.bridge.*
import com.facebook.react.uimanager.*
import com.reactnativecommunity.webview.*
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The WebView module, view managers and referer client. CustomWebViewClient's fetches go to a local server set as the HTTP proxy. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebViewTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val uiManager = Mockito.mock(UIManagerModule::class.java)
  /**
   * Read when the test instance is built, before any test changes it, so tearDown can put the
   * static referer back and tests don't leak into each other.
   */
  private val globalBefore = CustomWebViewModule.customReferer
  /**
   * Holds null for a property that was unset; tearDown clears such a property instead of setting
   * it, since System.setProperty throws on a null value.
   */
  private val proxyBefore = listOf("http.proxyHost", "http.proxyPort").associateWith { System.getProperty(it) }
  private lateinit var rc: BridgeReactContext
  private lateinit var themed: ThemedReactContext
  private lateinit var server: HttpServer
  /**
   * Copy-on-write because the server's handler thread appends while the test thread reads and
   * clears it.
   */
  private val hits = CopyOnWriteArrayList<String>()  // "METHOD absolute-URI Referer" per request served
  /**
   * Written by the test thread and read by the handler thread when it sends headers; tests set 404
   * or 500 to check how error statuses are handled.
   */
  @Volatile private var status = 200
  /**
   * Cookie header of the latest request served, or null if it had none.
   */
  @Volatile private var cookieSent: String? = null
  /**
   * ASCII only, so body.length equals its byte count, which the handler sends as the fixed
   * response length.
   */
  private val body = "<html>\n<p>paid</p>\n</html>\n"
  private val jsAsked = mutableListOf<String>()  // navigations the WebView's JS side was asked about
  /**
   * Referer the clients are built with; a hit ending in this value shows that a refetch replaced
   * the request's own header.
   */
  private val referer = "https://pay.example/jump"
  /**
   * A different Referer, which makes a request to a matching host count as needing a refetch; a
   * request already carrying referer is left alone.
   */
  private val wrong = mapOf("Referer" to "https://wrong.example/")

  @Before fun setUp() {
    val catalyst = mockCatalystInstance()
    // UIManagerModule lookups made through rc reach uiManager.
    Mockito.doReturn(uiManager).`when`(catalyst).getNativeModule(UIManagerModule::class.java)
    // Every tag a test has not stubbed fails to resolve, which the tag-99 check relies on.
    Mockito.doThrow(IllegalViewOperationException("no view")).`when`(uiManager).resolveView(anyInt())
    // A JS side whose onShouldStartLoadWithRequest allows every load: RNCWebViewClient then returns false.
    Mockito.doReturn(JavaScriptContextHolder(1L)).`when`(catalyst).javaScriptContextHolder
    @Suppress("UNCHECKED_CAST")
    val messaging = Class.forName("com.reactnativecommunity.webview.RNCWebViewMessagingModule") as Class<JavaScriptModule>
    // Each request for the messaging module gets a fresh proxy. Its only handled call,
    // onShouldStartLoadWithRequest, logs the URL and at once unlocks the pending decision with
    // true through a new RNCWebViewModule; every other call returns null.
    Mockito.doAnswer { Mockito.mock(messaging) { call ->
      if (call.method.name == "onShouldStartLoadWithRequest") {
        // nativeEvent carries both the URL and the lockIdentifier, which arrives as a double.
        val event = call.getArgument<ReadableMap>(0).getMap("nativeEvent")!!
        jsAsked += event.getString("url")!!
        (ApmRNCWebViewPackage().createNativeModules(rc).single() as RNCWebViewModule)
          .shouldStartLoadWithLockIdentifier(true, event.getDouble("lockIdentifier"))
      }
      null
    } }.`when`(catalyst).getJSModule(messaging)
    // After initializeWithInstance, getNativeModule and getJSModule on rc are answered by the
    // catalyst set up above.
    rc = BridgeReactContext(app).apply { initializeWithInstance(catalyst) }
    // The set-up Activity is the base context, so attachedWebView can cast it back and put views
    // on its window.
    themed = ThemedReactContext(rc, Robolectric.buildActivity(Activity::class.java).setup().get(), null, -1)
    // Port 0 lets the OS pick a free port, read back below for the proxy setting; a backlog of 0
    // means the system default.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // One context for every path: each request is logged, then answered with the same body, the
      // current status and the headers the tests check for.
      createContext("/") { ex ->
        hits += "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Referer")}"
        cookieSent = ex.requestHeaders.getFirst("Cookie")
        ex.responseHeaders.add("X-Pay", "yes")
        // Lets tests see that a refetched response's cookie reaches the WebView's CookieManager.
        ex.responseHeaders.add("Set-Cookie", "sid=fresh")
        ex.sendResponseHeaders(status, body.length.toLong())
        // Closing the response body completes the exchange.
        ex.responseBody.use { it.write(body.toByteArray()) }
      }
      start()
    }
    // FileProvider keeps its roots in a static cache, but every Robolectric test has its own cache dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Set only once the server is listening; the proxy properties apply to plain http, which is
    // why every matching URL in these tests uses http.
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", server.address.port.toString())
  }

  @After fun tearDown() {
    // No navigation fetch may outlive the proxy settings: it would go to the real host.
    val deadline = System.currentTimeMillis() + 20_000
    // Always sleeps at least once, then polls every 50 ms for up to 20 s until no live thread has
    // a frame in a method whose name starts with handleTenpayNavigation.
    do Thread.sleep(50) while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().values
      .any { st -> st.any { it.methodName.startsWith("handleTenpayNavigation") } })
    // Delay 0: exchanges still open are not waited for.
    server.stop(0)
    proxyBefore.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    CustomWebViewModule.customReferer = globalBefore
    APMUtils.initMonitor(app, false)  // initialised, not started, as at app start without consent
  }

  /**
   * Runs the work queued on Robolectric's paused main looper, where posted work such as
   * webView.post runs.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Builds a new module on each call, as the package would.
   */
  private fun module() = CustomWebViewPackage().createNativeModules(rc).single() as CustomWebViewModule
  /**
   * Reads the client's private referer field; the cast throws if the WebView's client is not a
   * CustomWebViewClient, so asserting on this also checks the client type.
   */
  private val WebView.boundReferer get() =
    CustomWebViewClient::class.java.getDeclaredField("referer").apply { isAccessible = true }.get(webViewClient as CustomWebViewClient)

  /** An RNCWebView attached to an Activity's window, so that webView.post runs. */
  private fun attachedWebView() = RNCWebView(themed).also { (themed.baseContext as Activity).setContentView(it) }

  /**
   * Always main-frame, never a redirect, always with a gesture; the header map is passed through
   * as given, so its key case (Referer or referer) is exactly what the client sees.
   */
  private fun req(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url); override fun getMethod() = method; override fun getRequestHeaders() = headers
    override fun isForMainFrame() = true; override fun isRedirect() = false; override fun hasGesture() = true
  }

  private fun awaitStartedActivity(): Intent {
    val deadline = System.currentTimeMillis() + 10_000
    // Idles the main looper between polls because the activity start follows a background fetch;
    // returns the first started Intent or fails after 10 s.
    while (System.currentTimeMillis() < deadline) { idle(); shadowOf(app).nextStartedActivity?.let { return it }; Thread.sleep(20) }
    throw AssertionError("no activity started")
  }

  // ---- CustomWebViewModule ----
  @Test fun module_setRefererAndSetupAllWebViewsSetTheGlobalReferer() {
    val module = module()
    // getReferer answers through a promise: the lambda gives the resolved value, "rejected" if it
    // was rejected, or null if neither callback ran during the call.
    val read = { var got: Any? = null; module.getReferer(PromiseImpl({ got = it[0] }, { got = "rejected" })); got }
    module.setReferer("https://shop.example/a")
    assertEquals("https://shop.example/a", read())
    module.setupAllWebViews("https://shop.example/b")
    idle()
    // After idling, the promise and the static field both give the referer passed to
    // setupAllWebViews.
    assertEquals(listOf("https://shop.example/b", "https://shop.example/b"), listOf(read(), CustomWebViewModule.customReferer))
  }

  @Test fun module_setupWebViewClientBindsTheWebViewFoundForTheTag() {
    val module = module().apply { setReferer("https://global.example/") }
    val plain = WebView(app)
    val wrapped = RNCWebView(themed)
    Mockito.doReturn(plain).`when`(uiManager).resolveView(1)
    Mockito.doReturn(RNCWebViewWrapper(themed, wrapped)).`when`(uiManager).resolveView(2)
    module.setupWebViewClient(1, "https://r1.example/")
    // A whitespace-only referer falls back to the global one, and for tag 2 the inner RNCWebView
    // inside the wrapper gets the client.
    module.setupWebViewClient(2, "  ")
    assertNull("posted to the UI thread", plain.webViewClient as? CustomWebViewClient)
    idle()
    assertEquals(listOf("https://r1.example/", "https://global.example/"), listOf(plain.boundReferer, wrapped.boundReferer))
    val first = plain.webViewClient
    module.setupWebViewClient(1, "https://r2.example/")
    idle()
    // Setting up the same tag again puts in a new client instance rather than updating the old
    // one.
    assertNotSame(first, plain.webViewClient)
    assertEquals("https://r2.example/", plain.boundReferer)
    val before = listOf(plain.webViewClient, wrapped.webViewClient)
    // Tag 99 is not stubbed, so resolveView throws; the module must absorb that and leave every
    // client as it was.
    module.setupWebViewClient(99, "https://r3.example/")
    idle()
    assertEquals(before, listOf(plain.webViewClient, wrapped.webViewClient))
    // A set-up WebView whose screen is gone is not kept alive by the module.
    var closed: java.lang.ref.WeakReference<WebView>? = null
    // The WebView is made inside the answer and held only weakly, so once setup is done nothing in
    // the test keeps it reachable.
    Mockito.doAnswer { WebView(app).also { closed = java.lang.ref.WeakReference(it) } }.`when`(uiManager).resolveView(3)
    module.setupWebViewClient(3, "https://r4.example/")
    idle()
    val deadline = System.currentTimeMillis() + 10_000
    // Requests GC until the view is collected or 10 s pass; a strong reference held by the module
    // would make the next assertion fail.
    while (closed!!.get() != null && System.currentTimeMillis() < deadline) { System.gc(); Thread.sleep(20) }
    assertNull(closed!!.get())
  }

  // ---- TenpayWebViewManager ----
  @Test fun tenpayManager_bindsGlobalRefererAndTheTenpayRefererProp() {
    // Global referer for new views that have no prop set.
    module().setReferer("https://global.example/")
    val manager = CustomWebViewPackage().createViewManagers(rc).single() as TenpayWebViewManager
    assertEquals("RNTenpayWebView", manager.name)
    val wrapper = manager.createViewInstance(themed)
    assertEquals("https://global.example/", wrapper.webView.boundReferer)
    // Mounted by React, addEventEmitters runs after creation and must keep the custom client.
    assertEquals("https://global.example/", (manager.createView(5, themed, null, null, null) as RNCWebViewWrapper).webView.boundReferer)
    manager.setTenpayReferer(wrapper, "https://prop.example/")
    assertEquals("https://prop.example/", wrapper.webView.boundReferer)
    module().setReferer("https://global2.example/")
    // Both null and blank props clear the prop referer; each round sets a prop first, so the
    // fallback to the global value set just above is really seen.
    for (blank in listOf(null, " ")) {
      manager.setTenpayReferer(wrapper, "https://prop.example/")
      manager.setTenpayReferer(wrapper, blank)
      assertEquals("https://global2.example/", wrapper.webView.boundReferer)
    }
  }

  // ---- ApmRNCWebViewPackage, ApmRNCWebViewManager, ApmRNCWebView ----
  @Test fun apmPackage_hostsApmWebViewThatWrapsChromeClientOnceAndReportsProgressAndLoads() {
    val pkg = ApmRNCWebViewPackage()
    assertTrue(pkg.createNativeModules(rc).single() is RNCWebViewModule)
    val manager = pkg.createViewManagers(rc).single() as ApmRNCWebViewManager
    assertEquals("RNCWebView", manager.name)
    val view = manager.createViewInstance(themed).webView
    assertTrue(view is ApmRNCWebView)
    assertTrue("the library's own chrome client is wrapped", view.webChromeClient is ApmRNCWebChromeClient)

    // Started so the monitor records events; tearDown re-initialises it unstarted for the next
    // test.
    APMUtils.initMonitor(app, false)
    APMUtils.startMonitor()
    // The manager is a process-wide singleton, so its events are cleared before counting.
    val events = HybridMonitorManager.getInstance().events.apply { clear() }
    val progress = mutableListOf<Int>()
    // A plain chrome client set on the view is expected to come back wrapped in an
    // ApmRNCWebChromeClient that forwards to it.
    view.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView, newProgress: Int) { progress += newProgress }
    }
    val wrapper = view.webChromeClient as ApmRNCWebChromeClient
    // Setting the wrapper itself must not wrap it a second time.
    view.webChromeClient = wrapper
    assertSame(wrapper, view.webChromeClient)
    // Progress 42 reaches both the inner client and the monitor.
    wrapper.onProgressChanged(view, 42)
    assertEquals(listOf(42), progress)
    view.loadUrl("https://shop.example/1")
    view.loadUrl("https://shop.example/2", mutableMapOf("X-A" to "1"))
    // Both loadUrl overloads are reported, in call order, after the progress event.
    assertEquals(listOf("progress:42", "load:https://shop.example/1", "load:https://shop.example/2"), events.toList())
    // The load is still passed on to the underlying WebView.
    assertEquals("https://shop.example/2", shadowOf(view).lastLoadedUrl)
  }

  // ---- CustomWebViewClient ----
  @Test fun intercept_matchesTenpayHostsOnly() {
    val client = CustomWebViewClient(referer)
    // Matches are the exact host, the host in upper case with a trailing dot, and a subdomain; a
    // host that merely ends with the text (xwx.) and an unrelated host are not matches.
    val tenpay = listOf("wx.tenpay.com", "WX.TENPAY.COM.", "a.wx.tenpay.com")
    for (host in tenpay + listOf("xwx.tenpay.com", "example.com")) {
      // The host is the assertion message; a non-null response means the client refetched.
      assertEquals(host, host in tenpay, client.shouldInterceptRequest(WebView(app), req("http://$host/h", headers = wrong)) != null)
    }
    // Only the matching hosts reached the server, in order, each carrying the configured referer
    // instead of the wrong one.
    assertEquals(tenpay.map { "GET http://$it/h $referer" }, hits)
  }

  @Test fun intercept_refetchesWithConfiguredRefererUnlessAlreadyThere() {
    val client = CustomWebViewClient(referer)
    val res = client.shouldInterceptRequest(WebView(app), req("http://wx.tenpay.com/res.js?x=1", headers = wrong))!!
    assertEquals(listOf("GET http://wx.tenpay.com/res.js?x=1 $referer"), hits)
    // Status, reason phrase and body of the refetched response are passed through.
    assertEquals(listOf(200, "OK", body), listOf(res.statusCode, res.reasonPhrase, res.data.bufferedReader().readText()))
    // Header names are matched ignoring case, since the response's map may use another case.
    assertEquals("yes", res.responseHeaders.entries.single { it.key.equals("X-Pay", true) }.value)
    // An error status is still returned as a response, not turned into null.
    status = 404
    val missing = client.shouldInterceptRequest(WebView(app), req("http://wx.tenpay.com/gone", headers = wrong))!!
    assertEquals(listOf(404, body), listOf(missing.statusCode, missing.data.bufferedReader().readText()))
    hits.clear()
    // A request already carrying the configured referer, under either header-name case, is left to
    // the WebView, as is an unrelated host; none of them reaches the server.
    assertNull(client.shouldInterceptRequest(WebView(app), req("http://wx.tenpay.com/a", headers = mapOf("Referer" to referer))))
    assertNull(client.shouldInterceptRequest(WebView(app), req("http://wx.tenpay.com/b", headers = mapOf("referer" to referer))))
    assertNull(client.shouldInterceptRequest(WebView(app), req("http://example.com/c", headers = wrong)))
    assertEquals(emptyList<String>(), hits)
  }

  @Test fun intercept_postGoesToTheWebViewAndRefetchCarriesTheWebViewsCookies() {
    val cookies = android.webkit.CookieManager.getInstance()
    // The same checks run against the client in app.webview.referer, imported as
    // RefererPackageClient.
    for (client in listOf(CustomWebViewClient(referer), RefererPackageClient(referer))) {
      hits.clear()
      // No request body can be re-sent, so a POST is left to the WebView.
      assertNull(client.shouldInterceptRequest(WebView(app), req("http://wx.tenpay.com/form", "POST", wrong)))
      assertEquals(emptyList<String>(), hits)
      // Set again in each round, because the round before leaves sid=fresh.
      cookies.setCookie("http://wx.tenpay.com", "sid=old")
      assertNotNull(client.shouldInterceptRequest(WebView(app), req("http://wx.tenpay.com/me", headers = wrong)))
      // Cookies the WebView holds for the host go out with the refetch.
      assertEquals(listOf("GET http://wx.tenpay.com/me $referer", "sid=old"), listOf(hits.single(), cookieSent))
      // The response's Set-Cookie replaces them in the CookieManager.
      assertEquals("sid=fresh", cookies.getCookie("http://wx.tenpay.com"))
    }
  }

  @Test fun navigation_fetchedWithRefererAndOpenedInCustomTabs() {
    // A true result means the client takes over the navigation; the fetch and the activity start
    // happen afterwards, off this call.
    assertTrue(CustomWebViewClient(referer).shouldOverrideUrlLoading(attachedWebView(), req("http://wx.tenpay.com/pay?id=1", headers = wrong)))
    val intent = awaitStartedActivity()
    assertEquals(listOf("GET http://wx.tenpay.com/pay?id=1 $referer"), hits)
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // A Custom Tabs intent: it has the session extra and grants read access to the content URI.
    assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION) && intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val uri = intent.data!!
    // The page is saved under webview_temp and shared through the com.evleria.fileprovider
    // authority; only the file name varies.
    assertEquals("content://com.evleria.fileprovider/webview_temp", uri.toString().substringBeforeLast('/'))
    // The saved file holds the body served through the proxy.
    assertEquals(body, File(app.cacheDir, "webview_temp/${uri.lastPathSegment}").readText())
  }

  @Test fun navigation_fallsBackToBrowserOnErrorStatusOrFailedFetch() {
    // Registers a browser for both URLs so the fallback VIEW intent resolves in Robolectric's
    // package manager.
    for (url in listOf("http://wx.tenpay.com/err", "http://wx.tenpay.com/down")) {
      shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "com.browser.Main" } })
    }
    status = 500
    assertTrue(CustomWebViewClient(referer).shouldOverrideUrlLoading(attachedWebView(), req("http://wx.tenpay.com/err", headers = wrong)))
    val onError = awaitStartedActivity()
    assertEquals(listOf(Intent.ACTION_VIEW, "http://wx.tenpay.com/err"), listOf(onError.action, onError.dataString))
    // The fallback is a browsable VIEW intent for the original URL, started in a new task.
    assertTrue(onError.hasCategory(Intent.CATEGORY_BROWSABLE) && onError.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // Binds a free port and closes it at once, so the proxied connection is refused.
    System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())  // nothing listens: fetch fails
    // This request has no Referer header at all, and it is still taken over and fetched.
    assertTrue(CustomWebViewClient(referer).shouldOverrideUrlLoading(attachedWebView(), req("http://wx.tenpay.com/down")))
    assertEquals("http://wx.tenpay.com/down", awaitStartedActivity().dataString)
  }

  @Test fun navigation_postRightRefererAndJustHandledUrlGoToTheWebView() {
    val view = attachedWebView()
    val client = CustomWebViewClient(referer)
    val pay = "http://wx.tenpay.com/pay?id=2"
    // A POST is left to the WebView, with no fetch.
    assertFalse(client.shouldOverrideUrlLoading(view, req(pay, "POST", wrong)))
    // So is a request that already has the configured referer.
    assertFalse(client.shouldOverrideUrlLoading(view, req(pay, headers = mapOf("Referer" to referer))))
    idle()
    assertEquals(emptyList<String>(), hits)
    assertNull(shadowOf(app).nextStartedActivity)
    assertTrue(client.shouldOverrideUrlLoading(view, req(pay, headers = wrong)))
    awaitStartedActivity()
    // Right after the client has handled this URL, the same URL goes to the WebView once; the
    // guard holds for that one call only, so the next call is taken over again.
    assertFalse("loop guard", client.shouldOverrideUrlLoading(view, req(pay, headers = wrong)))
    assertTrue("guard used up", client.shouldOverrideUrlLoading(view, req(pay, headers = wrong)))
    awaitStartedActivity()
    // A navigation to another host clears the guard, so the same payment page is fetched again.
    assertFalse(client.shouldOverrideUrlLoading(view, req("https://shop.example/back")))
    assertTrue(client.shouldOverrideUrlLoading(view, req(pay, headers = wrong)))
    awaitStartedActivity()
    // One fetch for each navigation the client took over.
    assertEquals(3, hits.size)
    // JS is asked only about navigations the client gave back to the WebView, the four false
    // results in order; navigations it took over never reach it.
    assertEquals(listOf(pay, pay, pay, "https://shop.example/back"), jsAsked)
  }
}
