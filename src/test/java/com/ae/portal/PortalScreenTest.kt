/*
 * Covers MainActivity's WebView screen under Robolectric: settings and cookie, URL routing in
 * AeWebViewClient, popup windows, downloads and file choosing, the config-driven floating menu,
 * dragging the floating button, the JavaScript bridge and local static resources. setUp clears
 * AppRepo, AppConfig and the dispatch list, sets the agent id and builds MainActivity, so each
 * test starts with a menu holding only Home. No server is used. Page events are fed straight to
 * the shadowed chrome client, web client and download listener, and idle runs the main looper so
 * that posted work finishes before the asserts.
 */
package com.ae.portal

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ae.portal.repo.AppRepo
import com.android.internal.view.menu.ContextMenuBuilder
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** A page's request for [url], as a WebView hands it to its client. */
internal fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    // Always a main-frame, non-redirect request made with a gesture and no headers, so only the
    // URL and method vary between calls.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = mapOf<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class PortalScreenTest {

    private lateinit var main: MainActivity
    private val webView get() = main.binding.webview
    /**
     * Both are read through the activity on each access; client is cast so its overrides can be
     * called directly.
     */
    private val chrome get() = shadowOf(webView).webChromeClient
    private val client get() = shadowOf(webView).webViewClient as AeWebViewClient

    @Before
    fun setUp() {
        AppRepo.domainUrl = HOME
        AppRepo.useECResource = false
        AppRepo.functionMenuList.clear()
        AppRepo.dispatchDomainList.clear()
        AppConfig.getInstance().clear()
        (RuntimeEnvironment.getApplication() as AeApplication).setUAgentId("ua-1")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then; the default 0
     * runs only what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A down and an up at the same time and place make a tap; the reset means a null result shows
     * the tap opened no dialog.
     */
    private fun tapFloatingButton(): AlertDialog? {
        ShadowDialog.reset()
        val now = SystemClock.uptimeMillis()
        main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    private fun AlertDialog.click(item: String) {
        // Finds the position by label, so the tests don't depend on menu order, then idles so the
        // item's action completes.
        val position = items().indexOf(item)
        listView.performItemClick(listView.adapter.getView(position, null, listView), position, position.toLong())
        idle()
    }

    private fun openPopup(): WebView {
        // Follows the platform's window-creation contract: the chrome client puts the new WebView
        // into the transport carried by the message, and it is read back after the message is
        // delivered.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        idle()
        return transport.webView
    }

    @Test
    fun portalPageLoadsHomeWithItsAgentProgressAndBack() {
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        // The user agent must end with the app id, version 1.0.79 and the H5 type.
        assertTrue(webView.settings.userAgentString.endsWith("App/com.vl6prod.app AppVersion/1.0.79 AppType/H5"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The agent id from setUp must be stored as a cookie for the home URL.
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("uagentId=ua-1"))

        chrome.onProgressChanged(webView, 40)
        idle()
        assertEquals(40, main.binding.webviewProgress.progress)
        assertEquals(android.view.View.VISIBLE, main.binding.webviewProgress.visibility)
        // At 100 the bar isn't hidden at once, so the test polls until it is GONE.
        chrome.onProgressChanged(webView, 100)
        com.ae.stubs.PortalStandInServer.idleUntil { main.binding.webviewProgress.visibility.takeIf { it == android.view.View.GONE } }

        // With history available, back must navigate the WebView instead of finishing the
        // activity.
        shadowOf(webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun urlRoutingLeavesTheAppOnlyForNonHttpSchemes() {
        // http(s) URLs stay in the WebView (false) and start nothing; other schemes are handed to
        // an activity and return true.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.portal-b.test/game")))
        assertNull(shadowOf(main).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertEquals(Uri.parse("tel:123"), shadowOf(main).nextStartedActivity.data)

        // No activity handles zxing yet, so the decoded browser_fallback_url is expected to open
        // instead.
        val intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.test%2Fscanner;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl)))
        assertEquals(Uri.parse("https://example.test/scanner"), shadowOf(main).nextStartedActivity.data)

        // Once a matching activity is registered, the same URL with an explicit VIEW action must
        // start that package.
        val scanner = ComponentName("com.example.scanner", "com.example.scanner.Scan")
        shadowOf(main.packageManager).addActivityIfNotPresent(scanner)
        shadowOf(main.packageManager).addIntentFilterForActivity(scanner, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("zxing")
        })
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl.replace("scheme=zxing;", "scheme=zxing;action=android.intent.action.VIEW;"))))
        assertEquals("com.example.scanner", shadowOf(main).nextStartedActivity.`package`)

        // A page start shows its URL in the status text.
        client.onPageStarted(webView, "https://www.portal-b.test/page", null)
        assertEquals("https://www.portal-b.test/page", main.binding.statusText.text.toString())
    }

    @Test
    fun popupWindowsStackAndPop() {
        // A popup becomes a second child of the host, gets the same bridge, and turns the floating
        // button into a close icon.
        val popup = openPopup()
        assertEquals(2, main.binding.webviewHost.childCount)
        assertNotNull(shadowOf(popup).getJavascriptInterface(AeWebViewClient.JS_INTERFACE_NAME))
        assertEquals(R.drawable.baseline_close, shadowOf(main.binding.imgDrag.drawable).createdFromResId)

        // Back must close the top popup without navigating the main WebView and restore the
        // launcher icon; 300 ms lets the removal run.
        main.onBackPressed()
        idle(300)
        assertEquals(1, main.binding.webviewHost.childCount)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertEquals(R.mipmap.ic_launcher_round, shadowOf(main.binding.imgDrag.drawable).createdFromResId)

        // A window closed by its own page is removed as well.
        chrome.onCloseWindow(openPopup())
        assertEquals(1, main.binding.webviewHost.childCount)

        // While a popup is open, tapping the floating button closes it instead of showing the
        // menu.
        openPopup()
        assertNull(tapFloatingButton())
        assertEquals(1, main.binding.webviewHost.childCount)
    }

    @Test
    fun downloadsAndFilesOpenOrSave() {
        // A plain https download is opened by its URL.
        shadowOf(webView).downloadListener.onDownloadStart("https://www.portal-a.test/report.pdf", "", "", "application/pdf", 10)
        assertEquals(Uri.parse("https://www.portal-a.test/report.pdf"), shadowOf(main).nextStartedActivity.data)

        val png = byteArrayOf(1, 2, 3, 4)
        // Data URLs are decoded from base64 or percent-encoding, saved to the public Downloads
        // folder and opened through the app's provider with a wildcard type; a%20b, for example,
        // saves the bytes of "a b".
        for ((url, type, bytes) in listOf(
            Triple("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "image/*", png),
            Triple("data:text/plain,a%20b", "text/*", "a b".toByteArray()))) {
            shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "", bytes.size.toLong())
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(type, opened.type)
            assertEquals("${main.packageName}.provider", opened.data!!.authority)
            val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), opened.data!!.lastPathSegment!!)
            assertArrayEquals(bytes, saved.readBytes())
        }

        // On an image hit, the context menu's item with id 1 must open the image URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://www.portal-a.test/logo.png"))
        val menu = ContextMenuBuilder(main)
        main.onCreateContextMenu(menu, webView, null)
        menu.performIdentifierAction(1, 0)
        assertEquals(Uri.parse("https://www.portal-a.test/logo.png"), shadowOf(main).nextStartedActivity.data)

        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        // One chooser returns a file and one is cancelled; the callback must get the URI array,
        // then null, so the page always receives an answer.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(Uri.parse("content://files/1")), Activity.RESULT_CANCELED to null)) {
            assertTrue(chrome.onShowFileChooser(webView, callback, FileChooser))
            val chooser = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            shadowOf(main).receiveResult(chooser.intent, resultCode, data)
        }
        assertEquals(listOf(Uri.parse("content://files/1")), picked[0]!!.toList())
        assertNull(picked[1])
    }

    @Test
    fun floatingMenuFollowsTheConfig() {
        assertEquals(listOf("Home"), tapFloatingButton()!!.items())

        // CONFIG adds menu entries and the dispatch host brings in Choose line; the demoGames
        // entry shows first, labelled AELIVETEST.
        AppRepo.processJson(JsonParser.parseString(CONFIG).asJsonObject, true)
        AppRepo.dispatchDomainList.add("www.portal-b.test")
        val menu = tapFloatingButton()!!
        assertEquals(listOf("AELIVETEST", "Home", "Open in browser", "Clean cache", "Logs", "Choose line"), menu.items())

        menu.click("AELIVETEST")
        assertEquals("https://www.portal-a.test/demo", shadowOf(webView).lastLoadedUrl)
        tapFloatingButton()!!.click("Home")
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        tapFloatingButton()!!.click("Open in browser")
        assertEquals(Uri.parse("https://www.portal-b.test/"), shadowOf(main).nextStartedActivity.data)

        // Console messages are kept and listed in the Logs dialog as [LEVEL]text, one per line.
        chrome.onConsoleMessage(ConsoleMessage("page says hi", "app.js", 1, ConsoleMessage.MessageLevel.LOG))
        tapFloatingButton()!!.click("Logs")
        val logs = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("[LOG]page says hi\n", logs.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Clean cache must empty the dispatch list and the app token.
        tapFloatingButton()!!.click("Clean cache")
        assertTrue(AppRepo.dispatchDomainList.isEmpty())
        assertEquals("", AeApplication.instance().token)
    }

    @Test
    fun floatingButtonDragsInsideItsParent() {
        val button = main.binding.imgDrag
        val parent = button.parent as android.view.View
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Moves far past the parent each way; x and y must be clamped to the range 0 to parent
        // size minus button size.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 99999f, 99999f, 0))
        assertEquals((parent.width - button.width).toFloat(), button.x)
        assertEquals((parent.height - button.height).toFloat(), button.y)
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -99999f, -99999f, 0))
        assertEquals(0f, button.x)
        assertEquals(0f, button.y)
    }

    @Test
    fun pageBridgeSwitchesCurrencySharesAndInterceptsOnlyWhenBuiltTo() {
        // switchCurrency writes the shared currencyAtom that the line picker later appends as
        // switch_currency.
        val bridge = shadowOf(webView).getJavascriptInterface(AeWebViewClient.JS_INTERFACE_NAME) as PostInterceptJSInterface
        bridge.switchCurrency("USD")
        assertEquals("USD", PostInterceptJSInterface.currencyAtom.get())

        // share must open a chooser around an intent with the title as subject and the page link
        // as text; the image URL isn't checked.
        bridge.share("Win", "https://www.portal-a.test/i.png", "https://www.portal-a.test/promo")
        idle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.portal-a.test/promo", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Win", shared.getStringExtra(Intent.EXTRA_SUBJECT))

        // enableIntercept must put a script defining window.AeBridge as the first child of the
        // page head.
        val page = PostInterceptJSInterface.enableIntercept(main, "<html><head><title>t</title></head><body></body></html>".toByteArray())
        val head = org.jsoup.Jsoup.parse(page).head()
        assertTrue(head.child(0).data().contains("window.AeBridge"))

        // With shouldInterceptRequest off in this build, a POST isn't intercepted even after
        // customAjax.
        bridge.customAjax("https://www.portal-a.test/api", "POST", "a=1")
        assertFalse(BuildConfig.shouldInterceptRequest)
        assertNull(client.shouldInterceptRequest(webView, request("https://www.portal-a.test/api", "POST")))
    }

    @Test
    fun localStaticResourcesAreServedWhenInUse() {
        val png = byteArrayOf(9, 8, 7)
        // Writing and registering the file isn't enough: it is served locally only while
        // useECResource is on.
        StaticResourceHelper.getDocumentFile("static/logo.png").writeBytes(png)
        StaticResourceHelper.putDocument("static/logo.png")
        assertNull(client.shouldInterceptRequest(webView, request("https://www.portal-a.test/static/logo.png")))

        AppRepo.useECResource = true
        // The registered path is served with a MIME type taken from its extension; unregistered
        // paths and POST requests return null and go to the network.
        val response = client.shouldInterceptRequest(webView, request("https://www.portal-a.test/static/logo.png"))!!
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(png, response.data.readBytes())
        assertNull(client.shouldInterceptRequest(webView, request("https://www.portal-a.test/static/other.png")))
        assertNull(client.shouldInterceptRequest(webView, request("https://www.portal-a.test/static/logo.png", "POST")))
    }

    /**
     * Single-file open mode for images; createIntent returns a plain GET_CONTENT intent.
     */
    private object FileChooser : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    companion object {
        const val HOME = "https://www.portal-a.test"
        /**
         * Lists home, openbrowser, cache, logs and chooseline menu entries, plus one demo game
         * whose lanuchUrl is HOME/demo.
         */
        const val CONFIG = """{"domain": "$HOME", "functionMenu": [{"type": "home"},
            {"type": "openbrowser", "url": "https://www.portal-b.test/"}, {"type": "cache"}, {"type": "logs"},
            {"type": "chooseline"}], "demoGames": [{"lanuchUrl": "$HOME/demo"}]}"""
    }
}
