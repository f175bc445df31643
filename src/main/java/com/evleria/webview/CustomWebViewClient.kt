/*
 * Makes requests to the TENPAY_DOMAIN host, or any of its subdomains, carry one fixed Referer
 * inside a React Native WebView. Sub-resource requests pass through shouldInterceptRequest, which
 * re-sends each non-POST request that lacks that Referer over HttpURLConnection, copying its
 * headers and the WebView's cookies, and gives the response back to the WebView. Top-level
 * navigations from either shouldOverrideUrlLoading overload go to handleTenpayNavigation. It
 * fetches the page on a background thread with the Referer, saves it to a cache file and opens it
 * in a Custom Tab, or falls back to opening the plain URL in an external browser. The
 * lastInjectedUrl field is shared between navigation calls: it holds the URL last sent out, and
 * any navigation to another host resets it.
 */
package com.evleria.webview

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
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 自定义 WebViewClient
 * 继承 RNCWebViewClient，拦截 wx.tenpay.com 的请求并设置统一的 Referer；
 * 导航跳转时在后台带正确的 Referer 获取页面内容，并在浏览器中打开
 */
class CustomWebViewClient(
    private val referer: String = "https://h5-pay.sdk.xiaoe-tech.com/app_jump?url_scheme=YOUR_WECHAT_APP_ID"
) : RNCWebViewClient() {

    companion object {
        private const val TAG = "CustomWebViewClient"
        /**
         * Compared case-insensitively by isTenpayHost, either as the whole host or as a suffix
         * after a dot.
         */
        private const val TENPAY_DOMAIN = "wx.tenpay.com"
    }

    /**
     * 缓存上一次已经“手动注入过 Referer 的 URL”，
     * 避免对同一个跳转重复拉起浏览器形成循环。
     */
    private var lastInjectedUrl: String? = null

    /**
     * Request-based callback: it reads the URL, the method (GET when null) and the headers, so
     * that handleTenpayNavigation can check the incoming Referer; it returns true only when that
     * method takes the navigation over.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        if (view == null || request == null) {
            return super.shouldOverrideUrlLoading(view, request)
        }

        // A request without a URL cannot be classified, so it gets default handling.
        val url = request.url?.toString() ?: return super.shouldOverrideUrlLoading(view, request)
        val method = request.method ?: "GET"
        val headers = request.requestHeaders ?: emptyMap()

        // 检查是否是 wx.tenpay.com 域名
        if (isTenpayUrl(url)) {
            return handleTenpayNavigation(view, url, method, headers, request)
        }

        // 非 wx.tenpay.com 域名，走默认逻辑
        // 清除缓存标记，避免影响后续跳转
        if (lastInjectedUrl != null) {
            lastInjectedUrl = null
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * String-based callback: with no request object, the method is taken as GET and the headers
     * are empty, so currentReferer is an empty string and the decision rests on comparing it with
     * referer and on lastInjectedUrl.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (view == null || url == null) {
            return super.shouldOverrideUrlLoading(view, url)
        }

        // 检查是否是 wx.tenpay.com 域名
        if (isTenpayUrl(url)) {
            return handleTenpayNavigation(view, url, "GET", emptyMap(), null)
        }

        // 非 wx.tenpay.com 域名，走默认逻辑
        // 清除缓存标记，避免影响后续跳转
        if (lastInjectedUrl != null) {
            lastInjectedUrl = null
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * 拦截 wx.tenpay.com 的子请求：
     * - 若 Referer 已正确，直接放行；
     * - 否则用原生 HttpURLConnection 带上统一 Referer 重新发起请求；
     * - 将重新请求的响应包装为 WebResourceResponse 返回给 WebView。
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if (view == null || request == null) {
            return super.shouldInterceptRequest(view, request)
        }

        val url = request.url.toString()
        if (!isTenpayUrl(url)) {
            // 非微信支付域名，走默认逻辑
            return super.shouldInterceptRequest(view, request)
        }

        val headers = request.requestHeaders ?: emptyMap()

        // 检查当前请求是否已经使用了正确的 Referer
        val currentReferer = headers["Referer"] ?: headers["referer"] ?: ""
        
        // This runs off the main thread, and every tenpay sub-request is logged with its full
        // headers.
        Log.d(TAG, "🪝 shouldInterceptRequest 捕获 wx.tenpay.com: url=$url, headers=$headers")
        Log.d(TAG, "📝 shouldInterceptRequest 当前 Referer: ${currentReferer.ifEmpty { "(空)" }}")
        Log.d(TAG, "📝 shouldInterceptRequest 期望 Referer: $referer")

        // 如果 Referer 已经正确，直接放行，防止递归
        if (currentReferer == referer) {
            Log.d(TAG, "✅ shouldInterceptRequest Referer 已正确，放行")
            return super.shouldInterceptRequest(view, request)
        }

        // WebResourceRequest exposes no request body, so a POST cannot be re-sent with new headers.
        if (request.method.uppercase() == "POST") {
            return super.shouldInterceptRequest(view, request)
        }

        // Referer 不正确，拦截请求，重新发起
        Log.d(TAG, "🔧 shouldInterceptRequest Referer 不正确，重新发起请求")

        // 使用 HttpURLConnection 重新发起请求
        return interceptAndFixReferer(url, headers, request.method)
    }

    /**
     * 拦截请求并修复 Referer
     * 注意：这个方法会同步阻塞，需要小心使用
     */
    private fun interceptAndFixReferer(
        url: String,
        originalHeaders: Map<String, String>,
        method: String
    ): WebResourceResponse? {
        // Runs synchronously on the WebView's request thread; any exception, including a 10-second
        // connect or read timeout, is caught and gives null, so the WebView then loads the request
        // its own way.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            
            // 复制原始请求头
            originalHeaders.forEach { (name, value) ->
                // 跳过要覆盖的 header
                if (name.lowercase() != "referer") {
                    // Headers keep their original names, and only Referer is left out, matched in
                    // any case, so the value set below is the only Referer sent.
                    connection.setRequestProperty(name, value)
                }
            }
            
            // 设置正确的 Referer
            connection.setRequestProperty("Referer", referer)
            Log.d(TAG, "🔧 已设置 Referer: $referer")
            // The WebView's cookies are not in the request headers, so they are sent from its store.
            CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            
            // 如果原始请求没有 User-Agent，添加一个
            if (!originalHeaders.containsKey("User-Agent")) {
                // The check matches the exact key "User-Agent" only.
                connection.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 12; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36"
                )
            }

            // These 10-second limits bound how long the WebView's request can wait before the
            // catch returns null.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            connection.connect()
            
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            val contentType = connection.contentType ?: "text/html"
            // For "text/html; charset=GBK" this gives mimeType "text/html" and charset "GBK"; with
            // no charset parameter, as in "application/json", substringAfter returns the default
            // "utf-8"; a missing Content-Type counts as "text/html".
            val mimeType = contentType.substringBefore(';').trim()
            val charset = contentType.substringAfter("charset=", "utf-8").substringBefore(';').trim()
            
            Log.d(TAG, "✅ 重新请求成功: $responseCode $responseMessage, Content-Type: $contentType")

            // 读取响应体
            val inputStream = if (responseCode in 200..299) {
                // A non-2xx response is passed on with its error body, so the WebView shows the
                // server's status and content.
                connection.inputStream!!
            } else {
                // 如果是错误，仍然返回响应
                connection.errorStream!!
            }

            // 提取响应头
            val responseHeaders = mutableMapOf<String, String>()
            // WebResourceResponse takes one value per header name, so multiple values are joined
            // with ", "; the null key, which HttpURLConnection uses for the status line, is
            // skipped.
            connection.headerFields.forEach { (key, values) ->
                if (key != null && values.isNotEmpty()) {
                    responseHeaders[key] = values.joinToString(", ")
                    if (key.equals("Set-Cookie", ignoreCase = true)) {
                        // Each Set-Cookie value is written into the WebView's cookie store for
                        // this URL, so later WebView requests send the cookies set on this
                        // separate connection.
                        values.forEach { CookieManager.getInstance().setCookie(url, it) }
                    }
                }
            }

            // The connection is not disconnected here: the WebView reads inputStream after this
            // method returns.
            WebResourceResponse(
                mimeType,
                charset,
                responseCode,
                responseMessage,
                responseHeaders,
                inputStream
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ 重新发起请求失败: ${e.message}", e)
            // 失败时返回 null，WebView 会使用默认行为
            null
        }
    }

    /**
     * 处理 wx.tenpay.com 的导航跳转
     * Referer 不正确时，在后台带正确的 Referer 获取页面内容，并在浏览器中打开
     */
    private fun handleTenpayNavigation(
        webView: WebView,
        url: String,
        method: String,
        headers: Map<String, String>,
        request: WebResourceRequest?
    ): Boolean {
        // The checks run in this order: POST gets default handling; a matching Referer, or a URL
        // equal to lastInjectedUrl, clears lastInjectedUrl and loads normally; any other URL is
        // stored in lastInjectedUrl, fetched in the background, and true is returned. For example,
        // two navigations to the same URL with no Referer: the first stores it and opens it
        // outside, and the second finds it stored, clears it and lets the WebView load it.
        Log.d(TAG, "🔍 拦截到 wx.tenpay.com 导航请求: $url")
        Log.d(TAG, "📝 方法: $method")
        Log.d(TAG, "📝 原始请求头: $headers")

        // 对于 POST 请求，交由 WebView 默认处理
        if (method.uppercase() == "POST") {
            Log.w(TAG, "⚠️ POST 请求暂不改写 Referer，交由 WebView 默认处理")
            // Always the String overload of super: its WebResourceRequest overload calls
            // this.shouldOverrideUrlLoading(view, url), which would handle the URL here again.
            return super.shouldOverrideUrlLoading(webView, url)
        }

        // 检查当前请求是否已经使用了正确的 Referer
        val currentReferer = headers["Referer"] ?: headers["referer"] ?: ""
        Log.d(TAG, "📝 currentReferer 提取结果: $currentReferer")
        Log.d(TAG, "📝 当前 Referer: ${currentReferer.ifEmpty { "(空)" }}")
        Log.d(TAG, "📝 期望 Referer: $referer")

        // 如果 Referer 已经正确，清除缓存标记并让 WebView 继续加载，防止递归
        if (currentReferer == referer) {
            Log.d(TAG, "✅ Referer 已正确，允许 WebView 继续加载")
            // 清除缓存标记，允许后续正常加载
            lastInjectedUrl = null
            // The String overload of super is used here too, for the reason given above.
            return super.shouldOverrideUrlLoading(webView, url)
        }

        // 避免对同一个 URL 重复手动注入 Referer 导致无限循环
        if (lastInjectedUrl == url) {
            Log.d(TAG, "🔁 已为该 URL 手动注入 Referer，放行以避免循环")
            // 清除缓存标记，下次再访问时重新检查
            lastInjectedUrl = null
            // The String overload again, so that super does not pass this URL back through this
            // class.
            return super.shouldOverrideUrlLoading(webView, url)
        }

        // Referer 不正确，需要在浏览器中打开
        lastInjectedUrl = url
        Log.d(TAG, "🌐 需要在浏览器中打开链接并设置 Referer")
        Log.d(TAG, "📝 URL: $url")
        Log.d(TAG, "📝 Referer: $referer")

        // 使用后台线程获取页面内容
        val executor = Executors.newSingleThreadExecutor()

        // The network work runs off the main thread, and each call gets its own single-thread
        // executor. Results reach the UI only through webView.post, which runs them on the main
        // thread, where the activities are started.
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                Log.d(TAG, "🔄 开始后台获取页面内容，URL: $url")
                connection = URL(url).openConnection() as HttpURLConnection
                connection.apply {
                    // Always GET, because POST navigations returned earlier.
                    requestMethod = "GET"
                    // The Referer is set before the copy loop, and that loop skips the referer key
                    // in any case, so this value is never overwritten.
                    setRequestProperty("Referer", referer)
                    Log.d(TAG, "✅ 已设置 Referer header: $referer")
                    
                    // 复制其他 headers（除了 Referer）
                    headers.forEach { (key, value) ->
                        if (key.lowercase() != "referer") {
                            setRequestProperty(key, value)
                            Log.d(TAG, "📝 复制请求头: $key = $value")
                        }
                    }
                    
                    // 如果原始请求没有 User-Agent，添加一个
                    if (!headers.containsKey("User-Agent")) {
                        val userAgent = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.104 Mobile Safari/537.36"
                        setRequestProperty("User-Agent", userAgent)
                        Log.d(TAG, "📝 设置 User-Agent: $userAgent")
                    }
                    
                    // A timeout throws into the outer catch, which falls back to opening the plain
                    // URL.
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                Log.d(TAG, "🔗 开始连接...")
                connection.connect()
                Log.d(TAG, "✅ 连接成功")

                val responseCode = connection.responseCode
                val responseMessage = connection.responseMessage
                Log.d(TAG, "📥 获取页面内容，响应码: $responseCode $responseMessage")
                
                // 打印响应头
                connection.headerFields.forEach { (key, values) ->
                    if (key != null) {
                        Log.d(TAG, "📥 响应头: $key = ${values.joinToString(", ")}")
                    }
                }

                // Any status outside 200 to 299 logs the error body and opens the original URL
                // without the Referer.
                if (responseCode !in 200..299) {
                    Log.w(TAG, "⚠️ 获取页面内容失败，响应码: $responseCode $responseMessage")
                    // 尝试读取错误响应
                    try {
                        val errorStream = connection.errorStream
                        if (errorStream != null) {
                            // The error body is decoded as UTF-8 and only logged.
                            val errorBody = BufferedReader(InputStreamReader(errorStream, "UTF-8")).readText()
                            Log.w(TAG, "📄 错误响应内容: $errorBody")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ 无法读取错误流: ${e.message}")
                    }
                    // 失败时回退到打开原始 URL
                    webView.post {
                        Log.w(TAG, "⚠️ 回退：直接打开原始 URL（无法设置 Referer）")
                        openInBrowser(webView.context, url)
                    }
                    // This leaves only the executor's lambda, and the finally block still
                    // disconnects.
                    return@execute
                }

                // 读取响应体
                val inputStream = connection.inputStream
                // The body is decoded as UTF-8 whatever charset the response declares, then
                // rebuilt line by line with "\n" endings.
                val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                val stringBuilder = StringBuilder()
                var line: String?
                var lineCount = 0
                // use closes the reader, and the connection's input stream with it, even if
                // reading throws.
                reader.use {
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line).append("\n")
                        lineCount++
                        if (lineCount % 100 == 0) {
                            Log.d(TAG, "📖 已读取 ${lineCount} 行...")
                        }
                    }
                }

                // The whole page is held in memory as one string before it is written to a file.
                val htmlContent = stringBuilder.toString()
                Log.d(TAG, "✅ 成功获取页面内容，长度: ${htmlContent.length} 字符，行数: $lineCount")

                // 在主线程中打开浏览器并显示页面
                webView.post {
                    Log.d(TAG, "🌐 准备在浏览器中打开页面内容")
                    openInBrowserWithContent(webView.context, url, htmlContent)
                }

            } catch (e: Exception) {
                // Any failure, from connecting through reading, ends in opening the original URL
                // without the Referer.
                Log.e(TAG, "❌ 获取页面内容失败: ${e.message}", e)
                Log.e(TAG, "❌ 异常类型: ${e.javaClass.name}")
                e.printStackTrace()
                // 失败时回退到打开原始 URL
                webView.post {
                    Log.e(TAG, "❌ 回退：直接打开原始 URL（无法设置 Referer），原因: ${e.message}")
                    openInBrowser(webView.context, url)
                }
            } finally {
                // This runs on every path, including the early return for error statuses.
                connection?.disconnect()
            }
        }
        // The thread ends once the fetch is done.
        executor.shutdown()

        // 返回 true 表示已处理，不在 WebView 中继续加载
        return true
    }

    /**
     * 使用 CustomTabs 在浏览器中打开页面内容
     * - 将已获取的完整页面内容保存到缓存目录下的临时文件
     * - 通过 FileProvider 生成的 URI 在浏览器中打开
     * - 打开失败时回退到直接打开原始 URL
     */
    private fun openInBrowserWithContent(context: Context, originalUrl: String, htmlContent: String) {
        // tempFile is declared outside the try, so that the catch can delete a partly written file
        // before falling back.
        var tempFile: File? = null
        try {
            // 将页面内容保存到临时文件
            val cacheDir = File(context.cacheDir, "webview_temp")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            
            // 创建临时文件（使用当前时间戳作为文件名）
            val fileName = "tenpay_${System.currentTimeMillis()}.html"
            // The name has the form tenpay_<current millis>.html, inside the app's private cache
            // directory.
            tempFile = File(cacheDir, fileName)
            
            tempFile.writeText(htmlContent, Charsets.UTF_8)
            // getUriForFile, the next call, throws IllegalArgumentException when the
            // "<package>.fileprovider" authority is not declared or does not cover webview_temp;
            // the catch then falls back to the plain URL.
            Log.d(TAG, "✅ 已创建临时文件: ${tempFile.absolutePath}")
            
            // 使用 FileProvider 获取安全的文件 URI
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                tempFile
            )
            Log.d(TAG, "📄 File URI: $fileUri")
            
            // 使用 CustomTabs 打开文件 URI
            val customTabsIntent = CustomTabsIntent.Builder().build()
            // The read grant lets the browser that handles the content URI read a file kept in
            // this app's private cache.
            customTabsIntent.intent.apply {
                // 授予 URI 访问权限
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            customTabsIntent.launchUrl(context, fileUri)
            Log.d(TAG, "✅ 已在浏览器中打开页面内容（通过正确的 Referer 获取）")
            
            // 延迟删除临时文件（给浏览器一些时间读取文件）
            val deleter = Executors.newSingleThreadExecutor()
            // The file is deleted after a sleep of 300000 ms (five minutes) on its own thread,
            // which gives the browser time to read it.
            deleter.execute {
                Thread.sleep(300000) // 等待5分钟
                try {
                    tempFile?.delete()
                    Log.d(TAG, "🗑️ 已删除临时文件")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ 删除临时文件失败: ${e.message}")
                }
            }
            // shutdown lets the queued deletion finish and then ends the thread.
            deleter.shutdown()
        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开浏览器失败: ${e.message}", e)
            e.printStackTrace()
            // 如果文件方式失败，尝试回退到直接打开 URL
            try {
                tempFile?.delete()
            } catch (deleteError: Exception) {
                Log.w(TAG, "⚠️ 清理临时文件失败: ${deleteError.message}")
            }
            // The fallback opens the URL directly, with no custom Referer.
            openInBrowser(context, originalUrl)
        }
    }

    /**
     * 使用默认浏览器打开 URL
     * 注意：无法在默认浏览器中设置 Referer，仅作为回退方案
     * @param context 上下文
     * @param url 要打开的 URL
     */
    private fun openInBrowser(context: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK allows starting an activity from a Context that is not an
            // Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 添加标识，帮助识别
                addCategory(Intent.CATEGORY_BROWSABLE)
            }

            // 检查是否有应用可以处理这个 intent
            if (context.packageManager.resolveActivity(intent, 0) != null) {
                // resolveActivity returns null when no app handles the intent, so in that case the
                // code only logs instead of calling startActivity.
                context.startActivity(intent)
                Log.d(TAG, "🌐 已在浏览器中打开 URL（无法设置 Referer）")
            } else {
                Log.w(TAG, "⚠️ 没有找到可用的浏览器")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 打开浏览器失败: ${e.message}", e)
        }
    }

    /**
     * 检查 URL 是否是 wx.tenpay.com 域名
     * @param url 要检查的 URL
     * @return true 如果是 wx.tenpay.com 域名
     */
    private fun isTenpayUrl(url: String): Boolean {
        // java.net.URL throws for schemes it has no handler for; Uri.parse then extracts the host,
        // and a null host gives false.
        return try {
            isTenpayHost(URL(url).host)
        } catch (e: Exception) {
            // 如果 URL 解析失败，使用 Uri 解析主机名作为回退
            Log.w(TAG, "⚠️ URL 解析失败，使用 Uri 解析主机名: ${e.message}")
            try {
                isTenpayHost(Uri.parse(url).host)
            } catch (uriError: Exception) {
                false
            }
        }
    }

    private fun isTenpayHost(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        // Lowercasing and dropping a trailing dot make "WX.TENPAY.COM." match. The leading dot in
        // the suffix check accepts "pay.wx.tenpay.com" but rejects "notwx.tenpay.com".
        val normalized = host.lowercase().trimEnd('.')
        return normalized == TENPAY_DOMAIN || normalized.endsWith(".$TENPAY_DOMAIN")
    }
}
