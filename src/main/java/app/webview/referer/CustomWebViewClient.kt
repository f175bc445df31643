package app.webview.referer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import com.reactnativecommunity.webview.RNCWebViewClient
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Makes requests to the wx.tenpay.com host and its subdomains carry the configured referer.
 * Sub-resources are fetched again with that header, and top-level navigations are sent to a
 * browser.
 */
class CustomWebViewClient(private val referer: String) : RNCWebViewClient() {

  private var pendingUrl: String? = null

  fun handleNavigation(
      view: WebView,
      url: String,
      method: String,
      headers: Map<String, String>,
      baseRequest: WebResourceRequest?
  ): Boolean {
    Log.d("CustomWebViewClient", "🔍 拦截到 wx.tenpay.com 导航请求: $url")
    Log.d("CustomWebViewClient", "📝 方法: $method")
    Log.d("CustomWebViewClient", "📝 原始请求头: $headers")

    // WebResourceRequest exposes no request body, so a POST cannot be replayed with new headers.
    if (method.uppercase(Locale.ROOT) == "POST") {
      Log.w("CustomWebViewClient", "⚠️ POST 请求暂不改写 Referer，交由 WebView 默认处理")
      return baseRequest?.let { super.shouldOverrideUrlLoading(view, it) }
          ?: super.shouldOverrideUrlLoading(view, url)
    }

    // The header map lookup is case-sensitive, so both common spellings are tried. Any other
    // casing counts as a missing referer and takes the refetch path.
    val currentReferer = headers["Referer"] ?: headers["referer"] ?: ""
    Log.d("CustomWebViewClient", "📝 currentReferer 提取结果: $currentReferer")
    Log.d("CustomWebViewClient", "📝 当前 Referer: ${currentReferer.ifEmpty { "(空)" }}")
    Log.d("CustomWebViewClient", "📝 期望 Referer: $referer")

    if (currentReferer == referer) {
      Log.d("CustomWebViewClient", "✅ Referer 已正确，允许 WebView 继续加载")
      pendingUrl = null
      return baseRequest?.let { super.shouldOverrideUrlLoading(view, it) }
          ?: super.shouldOverrideUrlLoading(view, url)
    }

    // This guards against a loop. Only one URL is remembered, so the first diverted navigation to
    // it is cancelled and the next one to the same URL goes to WebView. A different URL overwrites
    // the remembered one.
    if (pendingUrl == url) {
      Log.d("CustomWebViewClient", "🔁 已为该 URL 手动注入 Referer，放行以避免循环")
      pendingUrl = null
      return baseRequest?.let { super.shouldOverrideUrlLoading(view, it) }
          ?: super.shouldOverrideUrlLoading(view, url)
    }

    pendingUrl = url

    // 在后台用正确的 Referer 获取页面内容，然后在浏览器中显示
    Log.d("CustomWebViewClient", "🌐 需要在浏览器中打开链接并设置 Referer")
    Log.d("CustomWebViewClient", "📝 URL: $url")
    Log.d("CustomWebViewClient", "📝 Referer: $referer")

    // 在后台线程中获取页面内容
    Executors.newSingleThreadExecutor().apply {
      execute { fetchPageContent(url, this@CustomWebViewClient, headers, view) }
      shutdown()
    }

    // Returning true cancels WebView's own load. The page is shown later from the background
    // fetch, or falls back to an external browser.
    return true
  }

  /**
   * 重新发起请求，在请求头中添加正确的 Referer
   */
  fun refetchWithReferer(
      url: String,
      originalHeaders: Map<String, String>,
      method: String
  ): WebResourceResponse? {
    return try {
      val connection =
          URL(url).openConnection() as HttpURLConnection
      connection.requestMethod = method

      // Every incoming Referer, whatever its casing, is dropped so only the configured value is
      // sent.
      originalHeaders.forEach { (key, value) ->
        if (key.lowercase(Locale.ROOT) != "referer") {
          connection.setRequestProperty(key, value)
        }
      }

      connection.setRequestProperty("Referer", referer)
      Log.d("CustomWebViewClient", "🔧 已设置 Referer: $referer")
      // The WebView's cookies are not in the request headers, so they are sent from its store.
      CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }

      // This checks only the exact key "User-Agent".
      if (!originalHeaders.containsKey("User-Agent")) {
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 12; wv) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36")
      }

      connection.connectTimeout = 10000
      connection.readTimeout = 10000

      connection.connect()

      val responseCode = connection.responseCode
      val responseMessage = connection.responseMessage
      val contentType = connection.contentType ?: "text/html"
      val mimeType = contentType.substringBefore(';').trim()
      val encoding = contentType.substringAfter("charset=", "utf-8").substringBefore(';').trim()

      Log.d(
          "CustomWebViewClient",
          "✅ 重新请求成功: $responseCode $responseMessage, Content-Type: $contentType")

      // Non-2xx responses still hand the error body to WebView.
      val inputStream: InputStream =
          if (responseCode in 200..299) {
            connection.inputStream
          } else {
            connection.errorStream
          }

      val responseHeaders = mutableMapOf<String, String>()
      connection.headerFields.forEach { (key, values) ->
        if (key != null && values.isNotEmpty()) {
          responseHeaders[key] = values.joinToString(", ")
          if (key.equals("Set-Cookie", ignoreCase = true)) {
            values.forEach { CookieManager.getInstance().setCookie(url, it) }
          }
        }
      }

      // The stream stays open after return because WebView reads the body later.
      WebResourceResponse(
          mimeType, encoding, responseCode, responseMessage, responseHeaders, inputStream)
    } catch (e: Exception) {
      Log.e("CustomWebViewClient", "❌ 重新发起请求失败: ${e.message}", e)
      null
    }
  }

  fun isTenpayUrl(url: String): Boolean {
    return try {
      isTenpayHost(URL(url).host)
    } catch (e: Exception) {
      Log.w("CustomWebViewClient", "⚠️ URL 解析失败，使用 Uri 解析主机名: ${e.message}")
      // URL() throws for schemes with no handler, and Uri.parse does not throw.
      isTenpayHost(Uri.parse(url).host)
    }
  }

  private fun isTenpayHost(host: String?): Boolean {
    if (host.isNullOrEmpty()) return false
    // Example: "WX.TENPAY.COM." and "a.wx.tenpay.com" match. "xwx.tenpay.com" does not, because
    // the suffix check needs the leading dot.
    val normalized = host.lowercase(Locale.ROOT).trimEnd('.')
    return normalized == "wx.tenpay.com" || normalized.endsWith(".wx.tenpay.com")
  }

  /**
   * 在外部浏览器中打开 URL（回退方案，无法设置 Referer）
   */
  fun openInBrowser(context: Context, url: String) {
    try {
      val intent =
          Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addCategory(Intent.CATEGORY_BROWSABLE)
          }

      // Skips the launch when no activity can handle the intent, which would otherwise throw
      // ActivityNotFoundException.
      if (context.packageManager.resolveActivity(intent, 0) != null) {
        context.startActivity(intent)
        Log.d("CustomWebViewClient", "🌐 已在浏览器中打开 URL（无法设置 Referer）")
      } else {
        Log.w("CustomWebViewClient", "⚠️ 没有找到可用的浏览器")
      }
    } catch (e: Exception) {
      Log.e("CustomWebViewClient", "❌ 打开浏览器失败: ${e.message}", e)
    }
  }

  /**
   * 通过本地临时文件加载内容，然后让浏览器访问
   */
  fun openViaTempFile(context: Context, url: String, content: String) {
    var tempFile: File? = null
    try {
      // 创建临时文件
      val tempDir = File(context.cacheDir, "webview_temp")
      if (!tempDir.exists()) {
        tempDir.mkdirs()
      }
      // The name comes from the millisecond clock, so two calls in the same millisecond write to
      // the same file.
      val fileName = "tenpay_${System.currentTimeMillis()}.html"
      val tempFileInternal = File(tempDir, fileName)
      tempFile = tempFileInternal

      tempFileInternal.outputStream().use { stream ->
        stream.write(content.toByteArray(Charsets.UTF_8))
      }

      Log.d("CustomWebViewClient", "✅ 已创建临时文件: ${tempFileInternal.absolutePath}")

      // The authority must match a FileProvider declared by the app whose paths cover
      // cacheDir/webview_temp. If not, this throws and the catch falls back to the original URL.
      val fileUri =
          FileProvider.getUriForFile(
              context, "${context.packageName}.fileprovider", tempFileInternal)

      Log.d("CustomWebViewClient", "📄 File URI: $fileUri")

      // 在浏览器中打开
      val customTabsIntent = CustomTabsIntent.Builder().build()
      // The browser gets read access to the content URI only through this grant.
      customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      customTabsIntent.launchUrl(context, fileUri)

      Log.d("CustomWebViewClient", "✅ 已在浏览器中打开页面内容（通过正确的 Referer 获取）")

      // 延迟删除临时文件
      Executors.newSingleThreadExecutor().apply {
        execute { deleteAfterDelay(tempFileInternal) }
        shutdown()
      }
    } catch (e: Exception) {
      Log.e("CustomWebViewClient", "❌ 打开浏览器失败: ${e.message}", e)
      e.printStackTrace()

      // 清理临时文件
      try {
        tempFile?.delete()
      } catch (deleteError: Exception) {
        Log.w("CustomWebViewClient", "⚠️ 清理临时文件失败: ${deleteError.message}")
      }

      // 最后的回退：直接打开原始 URL
      openInBrowser(context, url)
    }
  }

  override fun shouldInterceptRequest(
      view: WebView?,
      request: WebResourceRequest?
  ): WebResourceResponse? {
    if (view == null || request == null) {
      return super.shouldInterceptRequest(view, request)
    }

    val url = request.url.toString()

    if (!isTenpayUrl(url)) {
      return super.shouldInterceptRequest(view, request)
    }

    val headers = request.requestHeaders ?: emptyMap()
    val currentReferer = headers["Referer"] ?: headers["referer"] ?: ""

    Log.d("CustomWebViewClient", "🪝 shouldInterceptRequest 捕获 wx.tenpay.com: url=$url, headers=$headers")
    Log.d("CustomWebViewClient", "📝 shouldInterceptRequest 当前 Referer: ${currentReferer.ifEmpty { "(空)" }}")
    Log.d("CustomWebViewClient", "📝 shouldInterceptRequest 期望 Referer: $referer")

    if (currentReferer == referer) {
      Log.d("CustomWebViewClient", "✅ shouldInterceptRequest Referer 已正确，放行")
      return super.shouldInterceptRequest(view, request)
    }

    // WebResourceRequest exposes no request body, so a POST cannot be re-sent with new headers.
    if (request.method.uppercase(Locale.ROOT) == "POST") {
      return super.shouldInterceptRequest(view, request)
    }

    Log.d("CustomWebViewClient", "🔧 shouldInterceptRequest Referer 不正确，重新发起请求")
    val method: String = request.method

    // WebView calls this off the main thread, so the blocking network call here does not stall the
    // UI.
    return refetchWithReferer(url, headers, method)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    if (view == null || request == null) {
      return super.shouldOverrideUrlLoading(view, request)
    }

    val url = request.url?.toString() ?: return super.shouldOverrideUrlLoading(view, request)
    val method = request.method ?: "GET"
    val headers = request.requestHeaders ?: emptyMap()

    if (!isTenpayUrl(url)) {
      if (pendingUrl == url) {
        pendingUrl = null
      }
      return super.shouldOverrideUrlLoading(view, request)
    }

    return handleNavigation(view, url, method, headers, request)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    if (view == null || url == null) {
      return super.shouldOverrideUrlLoading(view, url)
    }

    if (!isTenpayUrl(url)) {
      if (pendingUrl == url) {
        pendingUrl = null
      }
      return super.shouldOverrideUrlLoading(view, url)
    }

    // This overload gets no headers, so the referer always reads as missing. A tenpay URL is
    // therefore always diverted unless it is the remembered pendingUrl.
    return handleNavigation(view, url, "GET", emptyMap(), null)
  }

  companion object {
    /**
     * Runs on a worker thread. Every browser launch is posted to the view's UI thread through
     * view.post.
     */
    private fun fetchPageContent(
        url: String,
        client: CustomWebViewClient,
        originalHeaders: Map<String, String>,
        view: WebView
    ) {
      var connection: HttpURLConnection? = null
      try {
        Log.d("CustomWebViewClient", "🔄 开始后台获取页面内容，URL: $url")
        connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"

        connection.setRequestProperty("Referer", client.referer)
        Log.d("CustomWebViewClient", "✅ 已设置 Referer header: ${client.referer}")

        originalHeaders.forEach { (key, value) ->
          if (key.lowercase(Locale.ROOT) != "referer") {
            connection.setRequestProperty(key, value)
            Log.d("CustomWebViewClient", "📝 复制请求头: $key = $value")
          }
        }

        if (!originalHeaders.containsKey("User-Agent")) {
          val defaultUA =
              "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 " +
                  "(KHTML, like Gecko) Chrome/96.0.4664.104 Mobile Safari/537.36"
          connection.setRequestProperty("User-Agent", defaultUA)
          Log.d("CustomWebViewClient", "📝 设置 User-Agent: $defaultUA")
        }

        // Each of the connect and read phases may take up to 15 s, so a stalled server delays the
        // fallback by up to 30 s.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000

        Log.d("CustomWebViewClient", "🔗 开始连接...")
        connection.connect()
        Log.d("CustomWebViewClient", "✅ 连接成功")

        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        Log.d("CustomWebViewClient", "📥 获取页面内容，响应码: $responseCode $responseMessage")

        // 打印响应头
        connection.headerFields.forEach { (key, values) ->
          if (key != null) {
            Log.d("CustomWebViewClient", "📥 响应头: $key = ${values.joinToString(", ")}")
          }
        }

        // The body is always decoded as UTF-8 whatever charset the server declares. Lines are
        // rejoined with "\n", so CRLF endings become LF.
        if (responseCode in 200..299) {
          val reader = connection.inputStream.bufferedReader(Charsets.UTF_8)
          val htmlContent = StringBuilder()
          var lineCount = 0
          reader.use { input ->
            var line: String?
            while (input.readLine().also { line = it } != null) {
              htmlContent.append(line).append("\n")
              lineCount++
              if (lineCount % 100 == 0) {
                Log.d("CustomWebViewClient", "📖 已读取 $lineCount 行...")
              }
            }
          }

          val content = htmlContent.toString()
          Log.d("CustomWebViewClient", "✅ 成功获取页面内容，长度: ${content.length} 字符，行数: $lineCount")

          // 在主线程中打开浏览器
          view.post { openContentInBrowser(client, view, url, content) }
        } else {
          Log.w(
              "CustomWebViewClient", "⚠️ 获取页面内容失败，响应码: $responseCode $responseMessage")

          // 尝试读取错误流
          try {
            val errorStream = connection.errorStream
            if (errorStream != null) {
              val errorContent = errorStream.bufferedReader(Charsets.UTF_8).readText()
              Log.w("CustomWebViewClient", "📄 错误响应内容: $errorContent")
            }
          } catch (e: Exception) {
            Log.w("CustomWebViewClient", "⚠️ 无法读取错误流: ${e.message}")
          }

          // 回退到直接打开原始 URL
          view.post { openWithoutReferer(client, view, url) }
        }
        connection.disconnect()
      } catch (e: Exception) {
        Log.e("CustomWebViewClient", "❌ 获取页面内容失败: ${e.message}", e)
        Log.e("CustomWebViewClient", "❌ 异常类型: ${e.javaClass.name}")
        e.printStackTrace()
        // 最终回退
        view.post { openAfterError(e, client, view, url) }
      } finally {
        // This also disconnects when an exception skipped the disconnect inside the try block.
        connection?.disconnect()
      }
    }

    private fun openWithoutReferer(client: CustomWebViewClient, view: WebView, url: String) {
      Log.w("CustomWebViewClient", "⚠️ 回退：直接打开原始 URL（无法设置 Referer）")
      client.openInBrowser(view.context, url)
    }

    private fun openAfterError(
        e: Exception,
        client: CustomWebViewClient,
        view: WebView,
        url: String
    ) {
      Log.e("CustomWebViewClient", "❌ 回退：直接打开原始 URL（无法设置 Referer），原因: ${e.message}")
      client.openInBrowser(view.context, url)
    }

    private fun openContentInBrowser(
        client: CustomWebViewClient,
        view: WebView,
        url: String,
        content: String
    ) {
      Log.d("CustomWebViewClient", "🌐 准备在浏览器中打开页面内容")
      client.openViaTempFile(view.context, url, content)
    }

    private fun deleteAfterDelay(tempFile: File) {
      // Blocks this executor thread for the whole delay.
      Thread.sleep(300000)
      try {
        tempFile.delete()
        Log.d("CustomWebViewClient", "🗑️ 已删除临时文件")
      } catch (e: Exception) {
        Log.w("CustomWebViewClient", "⚠️ 删除临时文件失败: ${e.message}")
      }
    }
  }
}
