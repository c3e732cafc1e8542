/*
 * Connects the portal's WebView to native features, and its parts work through three paths.
 * Sign-in links start a provider helper that was injected through a setter, and each helper
 * reports back to the page through PageSignInListener. Page loads tell the activity to reset its
 * logger and show loading. Request interception can serve GET requests from StaticResourceHelper's
 * files, and can replay a POST through OkHttp using a body stored earlier by queueAjaxRequest.
 * ajaxRequests is the state shared between queueAjaxRequest and shouldInterceptRequest, and each
 * stored body is used at most once.
 */
package com.ae.portal

import android.content.Intent
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ae.common.google.GoogleHelper
import com.ae.common.line.LineHelper
import com.ae.common.zalo.ZaloHelper
import com.ae.portal.repo.AppRepo
import com.ae.portal.viewmodel.MainViewModel
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The portal's WebViewClient: routes non-http URLs out of the app, serves the local static
 * resources, and registers the page bridge (PostInterceptJSInterface) on its WebView.
 */
class AeWebViewClient(
    private val activity: MainActivity,
    private val viewModel: MainViewModel,
    private val webView: WebView,
) : WebViewClient() {

    /**
     * Each helper stays null until its setter runs. A sign-in link for a provider with no helper
     * does nothing, but the load is still overridden.
     */
    private var googleHelper: GoogleHelper? = null
    private var lineHelper: LineHelper? = null
    private var zaloHelper: ZaloHelper? = null
    /**
     * The map is concurrent because it is filled by queueAjaxRequest and drained by
     * shouldInterceptRequest, which WebView calls off the UI thread.
     */
    private val ajaxRequests = ConcurrentHashMap<String, PostInterceptJSInterface.AjaxRequestContents>()
    /**
     * Built lazily, so no client exists until the first POST is replayed.
     */
    private val client by lazy { OkHttpClient() }

    init {
        // Registering in the constructor makes the interface exist before any page loads in this
        // WebView.
        webView.addJavascriptInterface(PostInterceptJSInterface(this), JS_INTERFACE_NAME)
    }

    fun setGoogleHelper(helper: GoogleHelper) {
        googleHelper = helper
    }

    fun setLineHelper(helper: LineHelper) {
        lineHelper = helper
    }

    fun setZaloHelper(helper: ZaloHelper) {
        zaloHelper = helper
    }

    /** Fits the page's body to the WebView's height (used in landscape). */
    fun setBodyHeight() {
        webView.evaluateJavascript("document.body.style.height = window.innerHeight + 'px';", null)
    }

    fun queueAjaxRequest(url: String, contents: PostInterceptJSInterface.AjaxRequestContents) {
        // Keyed by full URL, so a second body for the same URL replaces one not yet used;
        // shouldInterceptRequest removes the entry when it sends it.
        ajaxRequests[url] = contents
    }

    fun share(title: String?, imageUrl: String?, url: String?) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, url)
        // startActivity is posted to the UI thread so that share works when called from other
        // threads.
        activity.runOnUiThread { activity.startActivity(Intent.createChooser(intent, title)) }
    }

    /** aesignin://google?clientId=…, aesignin://line?channelId=… and aesignin://zalo start that sign-in. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        when ("${url.scheme}://${url.host}") {
            "aesignin://google" -> googleHelper?.run {
                // A missing clientId is passed as an empty string; init runs before the listener
                // is registered and before signIn.
                init(activity, url.getQueryParameter("clientId") ?: "")
                registerSignInListener(PageSignInListener("google"))
                signIn()
            }
            "aesignin://line" -> lineHelper?.run {
                registerListener(PageSignInListener("line"))
                signIn(activity, url.getQueryParameter("channelId") ?: "")
            }
            "aesignin://zalo" -> zaloHelper?.takeIf { it.isNeedZalo() }?.run {
                registerListener(PageSignInListener("zalo"))
                authenticateZaloWithAuthenType(activity)
            }
            else -> return activity.openIntentUrl(url.toString())
        }
        // Returning true stops the WebView from trying to load the aesignin URL itself.
        return true
    }

    /** Hands a sign-in's outcome to the page: window.onAeSignIn(provider, outcome, tokenOrMessage). */
    private inner class PageSignInListener(private val provider: String) :
        GoogleHelper.SignInListener, LineHelper.SignInListener, ZaloHelper.SignInListener {
        override fun onSuccess(token: String) = tell("success", token)
        override fun onFailure(message: String) = tell("failure", message)
        override fun onCancel() = tell("cancel", "")

        private fun tell(outcome: String, value: String) {
            // JSONObject.quote turns each value into an escaped string literal, so quotes in a
            // token can't break the call; a cancel from Google gives window.onAeSignIn("google",
            // "cancel", "").
            val args = listOf(provider, outcome, value).joinToString(", ") { JSONObject.quote(it) }
            activity.runOnUiThread { webView.evaluateJavascript("window.onAeSignIn($args);", null) }
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.resetConsoleMessageLogger()
        activity.setLoadingExternalUrl(url)
        activity.showLoading(url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val name = request.url.path?.removePrefix("/") ?: ""
        // A local file is served only for a GET whose path, without its leading slash, is exactly
        // a name in documents; /js/app.js is looked up as "js/app.js".
        if (AppRepo.useECResource && request.method == "GET" && name in StaticResourceHelper.documents) {
            val file = StaticResourceHelper.getDocumentFile(name)
            return WebResourceResponse(mimeType(name), "UTF-8", FileInputStream(file))
        }
        if (BuildConfig.shouldInterceptRequest && request.method == "POST") {
            val url = request.url.toString()
            // A POST with no stored body returns null, so the WebView sends it itself; remove
            // makes each stored body serve one request.
            val queued = ajaxRequests.remove(url) ?: return null
            // execute() blocks the interception thread until the server answers. The WebView's
            // request headers are copied, and the body is typed from its Content-Type, or left
            // untyped when that header is absent.
            val response = client.newCall(
                Request.Builder().url(url)
                    .headers(request.requestHeaders.toHeaders())
                    .post(queued.body.toRequestBody(request.requestHeaders["Content-Type"]?.toMediaTypeOrNull()))
                    .build()
            ).execute()
            val contentType = response.body?.contentType()
            var bytes = response.body?.bytes() ?: ByteArray(0)
            // Only HTML responses pass through enableIntercept; every other type is returned byte
            // for byte.
            if (contentType?.subtype == "html") {
                bytes = PostInterceptJSInterface.enableIntercept(activity, bytes).toByteArray()
            }
            // WebResourceResponse rejects an empty reason phrase, hence "OK". Header pairs go
            // through Kotlin's toMap, so for a repeated header name the last value wins.
            return WebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" } ?: "text/html",
                contentType?.charset()?.name() ?: "UTF-8",
                response.code,
                response.message.ifEmpty { "OK" },
                response.headers.toMap(),
                ByteArrayInputStream(bytes),
            )
        }
        // Any other request loads normally through the WebView.
        return null
    }

    private fun mimeType(name: String): String {
        // "css/site.css" gives "css"; a name with no dot gives "", which falls back to guessing
        // from the whole name and then to application/octet-stream.
        val extension = name.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream"
    }

    companion object {
        /** The name under which pages reach PostInterceptJSInterface. */
        const val JS_INTERFACE_NAME = "AeBridge"
    }
}
