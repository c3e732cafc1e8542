/*
 * Hosts a web portal in a WebView and connects it to login helpers, cookies, file downloads and a
 * draggable floating button that opens an action menu. The main webview loads homeUrl, and that
 * URL is changed only through setHomeUrl. PortalHealthyMonitor watches homeUrl: it starts in
 * setHomeUrl and onResume, stops in onStop, and reloads the page when it reports the site
 * unhealthy. When a page opens a new window, chromeClient stacks an extra WebView in webviewHost
 * and records it in blankWebView. popTopWebView removes the top one again, restores the launcher
 * icon and locks rotation. Rotation stays portrait while isLockRotation is set; opening a pop-up
 * clears it, so the system auto-rotate setting applies through a ContentObserver. Every dialog
 * goes through showAlertDialog so the main window's system UI flags survive showing it.
 */
package com.ae.portal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StrictMode
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ae.common.device.DeviceHelper
import com.ae.common.firebase.FirebaseHelper
import com.ae.common.google.GoogleHelper
import com.ae.common.line.LineHelper
import com.ae.common.zalo.ZaloHelper
import com.ae.portal.common.adjust.AdjustHelper
import com.ae.portal.common.jpush.JPushHelper
import com.ae.portal.common.threadmanager.ThreadManager
import com.ae.portal.databinding.ActivityMainBinding
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.datamodel.FunctionMenuData
import com.ae.portal.dialogs.DialogsNavigator
import com.ae.portal.repo.AppRepo
import com.ae.portal.view.LandingActivity
import com.ae.portal.viewmodel.LandingViewModel
import com.ae.portal.viewmodel.MainViewModel
import com.ae.portal.widget.AutoLineAdapter
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.initialize
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    private val TAG = "MainActivity"

    /**
     * Handles the result of a Telegram login flow: only a returned data URI starting with the
     * configured redirect prefix is read, and its name and user_id query parameters are only
     * logged.
     */
    private val oneTapLauncher4telegram = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val uri = it.data?.data
        if (uri != null && uri.toString()
                .startsWith("YOUR_REDIRECT_URI")
        ) {
            // Telegram authentication succeeds.
            val firstName: String? = uri.getQueryParameter("first_name")
            val lastName: String? = uri.getQueryParameter("last_name")
            val id: String? = uri.getQueryParameter("user_id")
            "$firstName, $lastName, $id".loge()
        }
    }
    /**
     * Registered as a field because the Activity Result API needs launchers registered before the
     * activity starts; onCreate hands this launcher to lineHelper, which also receives the result.
     */
    private val oneTapLauncher4Line = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        lineHelper.onActivityResult(it)
    }
    /**
     * Launcher for Google one-tap sign-in, which works through an IntentSender; it is passed to
     * googleHelper in onCreate and its result goes straight back to that helper.
     */
    private val oneTapLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
        googleHelper.onActivityResult(it)
    }

    @Inject
    lateinit var deviceHelper: DeviceHelper

    @Inject
    lateinit var firebaseHelper: FirebaseHelper

    @Inject
    lateinit var googleHelper: GoogleHelper

    @Inject
    lateinit var lineHelper: LineHelper

    @Inject
    lateinit var zaloHelper: ZaloHelper

    @Inject
    lateinit var dialogsNavigator: DialogsNavigator

    /**
     * Runs the floating menu actions on the UI thread; it is destroyed in onDestroy.
     */
    private val threadManager = ThreadManager()
    /**
     * Both view models are created on first access and scoped to this activity, so they survive
     * configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this)[MainViewModel::class.java]
    }
    private val landingViewModel by lazy {
        ViewModelProvider(this)[LandingViewModel::class.java]
    }
    /**
     * Inflated on first use; onCreate attaches its root with setContentView, and every view in
     * this class is reached through it.
     */
    internal val binding by lazy {
        ActivityMainBinding.inflate(LayoutInflater.from(this))
    }
    /**
     * Request code shared by onShowFileChooser's startActivityForResult and the check in
     * onActivityResult; the two must stay equal.
     */
    private val FILECHOOSER_RESULTCODE = 1001
    /**
     * Base URL of the portal; it starts from AppRepo.domainUrl, and setHomeUrl both updates it and
     * writes it back there.
     */
    var homeUrl = AppRepo.domainUrl
        private set
    /**
     * When false, showLoading only updates statusText's text and leaves the view hidden.
     */
    private var mToggleUrl = false
    private val portalHealthyMonitor = PortalHealthyMonitor()

    /**
     * Reset to the current time in each onStart.
     */
    private var sessionStart: Long = System.currentTimeMillis()

    // Webview
    private var mLoadingExternalUrl: String? = ""
    /**
     * Pending callback from onShowFileChooser; onActivityResult delivers one value to it and then
     * clears it, so each chooser request is answered once.
     */
    private var mOpenFileCallback: ValueCallback<Array<Uri>>? = null
    private var userAgentString: String = ""
    /**
     * Set to this activity in onCreate; the picker dialog and the toasts use it as their context.
     */
    private var mContext: Context? = null
    /**
     * Gathers console output from the main webview and every pop-up, because they share
     * chromeClient; the LOGS menu item shows it and resetConsoleMessageLogger empties it.
     */
    private val mConsoleMessageLogger = StringBuilder()
    private var mWebViewClient: AeWebViewClient? = null

    private var cookieManager = CookieManager.getInstance()
    /**
     * Written in both onStart and onStop with the current time.
     */
    private var enterBackgroundTime: Long = 0
    private var isShowDebug = false
    /**
     * Read once when the activity is constructed; setAgentId and the debug picker title both use
     * this value.
     */
    private var uagentId = AeApplication.instance().uAgentId

    // 3rd part
    private var adjustAdid: String = ""

    // Multiple web windows
    private val isSupportMultipleWindows = true
    /**
     * Pop-up WebViews created by onCreateWindow and not yet removed; empty means the main webview
     * is the visible one, and onStart, onStop and popTopWebView pick which view to resume or pause
     * from it.
     */
    private val blankWebView = HashSet<WebView>(3)

    // 3rd part
    private val adjustHelper = AdjustHelper()
    private val jPushHelper = JPushHelper()
    /**
     * Removes every cookie from the shared CookieManager, then flush writes the change to storage
     * straight away.
     */
    private fun cleanCookie() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    private fun createAndSaveFileFromBase64Url(url: String): String {
        try {
            StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val path =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Takes the MIME subtype from the header: "data:application/pdf;base64,..." gives "pdf".
        val filetype = url.substringBefore(",").substringAfter("/").substringBefore(";")
        val filename = System.currentTimeMillis().toString() + "." + filetype
        val file = File(path, filename)
        var fileUri = Uri.fromFile(file)
        try {
            if (!path.exists()) path.mkdirs()
            if (!file.exists()) {
                fileUri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider",
                    file
                )
            }
            val encodedData = url.substring(url.indexOf(",") + 1)
            // Base64 payloads are decoded as such; any other payload is percent-decoded and then
            // encoded to bytes as text.
            val decodedBytes = if (url.substringBefore(",").endsWith(";base64")) {
                Base64.decode(encodedData, Base64.DEFAULT)
            } else Uri.decode(encodedData).toByteArray()
            val os: OutputStream = FileOutputStream(file)
            os.use { it.write(decodedBytes) }

            //Tell the media scanner about the new file so that it is immediately available to the user.
            MediaScannerConnection.scanFile(this, arrayOf(file.toString()), null)
            { path, uri ->
                "Scanned $path:".loge()
                "-> uri=$uri".loge()
            }
            // The media type is the text between the first ':' and the first '/', so
            // "data:image/png" gives "image".
            val mediaType = url.substring(url.indexOf(":") + 1, url.indexOf("/"))
            val intent = Intent()
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(fileUri, "$mediaType/*")
            startActivity(intent, null)
        } catch (e: IOException) {
            // Only an IOException whose message mentions "Permission denied" asks for storage
            // access, using request code 1, which onRequestPermissionsResult handles; other
            // IOExceptions are swallowed and the file is not opened.
            if (e.message!!.contains("Permission denied")) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    1
                )
            }
        }
        return file.toString()
    }

    /**
     * Clears history and child views and then destroys the view; exceptions are logged so the
     * caller's teardown continues.
     */
    private fun destroyWebView(webView: WebView?) {
        try {
            webView?.clearHistory()
            webView?.removeAllViews()
            webView?.destroyDrawingCache()
            webView?.destroy()
        } catch (ex: Exception) {
            Log.e(TAG, "destroyWebview", ex)
        }
    }

    private fun getHomeUrlWhenLoadHomePage(global_currency: String? = null): String {
        val currencyStr = global_currency?.run { "switch_currency=$this" } ?: ""
        return homeUrl + (global_currency?.run { "?$currencyStr" } ?: "")
    }

    /**
     * Walks webviewHost from the last child down to the first and returns the first WebView found,
     * so the latest pop-up wins over the main webview; it returns null when the host has no
     * WebView.
     */
    private fun getTopWebView(): WebView? {
        if (binding.webviewHost.childCount == 0) {
            return null
        }
        var i = binding.webviewHost.childCount - 1
        while (i >= 0) {
            binding.webviewHost.getChildAt(i).run {
                if (this is WebView) {
                    return this
                }
            }

            i--
        }
        return null
    }

    private fun hideLoading() {
        binding.statusText.visibility = View.GONE
    }

    /**
     * Kept parallel to the itemList built in onClickFloatingButton: entry i runs when menu row i
     * is chosen.
     */
    private val floatingActions = mutableListOf<Runnable>()

    /**
     * While a pop-up is open the floating button acts as a close button, since onCreateWindow
     * swaps its icon. Otherwise the menu is rebuilt on every tap from AppConfig and
     * AppRepo.functionMenuList.
     */
    private fun onClickFloatingButton() {
        if (popTopWebView()) {
            return
        }
        floatingActions.clear()
        val itemList = mutableListOf<CharSequence>()

        // Opens the "lanuchUrl" field of the first demo game entry in the main webview; the key is
        // read exactly as spelled.
        val demoGameList = AppConfig.getInstance().demoGameList
        if (demoGameList.isNotEmpty()) {
            itemList.add("AELIVETEST")
            floatingActions.add(Runnable {
                binding.webview.loadUrl((AppConfig.getInstance().demoGameList[0] as JsonObject).get("lanuchUrl").asString)
            })
        }

        // With no server-defined menu, only a Home entry is offered.
        if (AppRepo.functionMenuList.isEmpty()) {
            itemList.add(getString(R.string.home))
            floatingActions.add(Runnable {
                if (TextUtils.isEmpty(homeUrl)) {
                    val intent = Intent(this, LandingActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(intent)
                } else {
                    // Setting the same URL again still reloads the page, rewrites the agent cookie
                    // and restarts the health monitor.
                    setHomeUrl(homeUrl)
                    showLoading(homeUrl)
                }
                binding.webview.clearHistory()
            })
        } else {
            AppRepo.functionMenuList.forEach {
                when (it.type) {
                    FunctionMenuData.Type.HOME -> {
                        itemList.add(getString(R.string.home))
                        floatingActions.add(Runnable {
                            if (TextUtils.isEmpty(homeUrl)) {
                                val intent = Intent(this, LandingActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                            } else {
                                setHomeUrl(homeUrl)
                                showLoading(homeUrl)
                            }
                            binding.webview.clearHistory()
                        })
                    }

                    // Uses the item's own URL, otherwise homeUrl; when both are empty, no entry is
                    // added.
                    FunctionMenuData.Type.OPEN_BROWSER -> {
                        var url = ""
                        if (!it.url.isNullOrEmpty()) {
                            url = it.url!!
                        } else if (!TextUtils.isEmpty(homeUrl)) {
                            url = homeUrl
                        }
                        if (url.isNotEmpty()) {
                            itemList.add(getString(R.string.open_in_browser))
                            floatingActions.add(Runnable {
                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(url)
                                        )
                                    )
                                } catch (e: Exception) {
                                    showError("Error", e.message!!)
                                }
                            })
                        }
                    }

                    // Wipes the WebView cache, form data, SSL choices, cookies, the app cache
                    // folder, the WebView databases, web storage, the saved token, AppConfig and
                    // the dispatch domains, then reloads. Because dispatchDomainList is emptied,
                    // CHOOSE_LINE stays out of the menu until that list is filled again.
                    FunctionMenuData.Type.CACHE -> {
                        itemList.add(getString(R.string.clean_cache))
                        floatingActions.add(Runnable {
                            try {
                                binding.webview.clearCache(true)
                                binding.webview.clearHistory()
                                binding.webview.clearFormData()
                                binding.webview.clearSslPreferences()
                                cleanCookie()
                                Utils.clearCacheFolder(cacheDir)
                                deleteDatabase("WebView.db")
                                deleteDatabase("WebViewCache.db")
                                WebStorage.getInstance().deleteAllData()
                                AeApplication.instance().token = ""
                                AppConfig.getInstance().clear()
                                AppRepo.dispatchDomainList.clear()
                                lifecycleScope.launch {
                                    binding.webview.reload()
                                }
                            } catch (ex: Exception) {
                                Log.e(TAG, "clear cache", ex)
                            }
                        })
                    }

                    // launchWhenResumed holds the dialog until the activity is resumed.
                    FunctionMenuData.Type.LOGS -> {
                        itemList.add(getString(R.string.logs))
                        floatingActions.add(Runnable {
                            // fire & forget
                            lifecycleScope.launchWhenResumed {
                                showError(getString(R.string.logs), mConsoleMessageLogger.toString())
                            }
                        })
                    }

                    // Offered only when there are dispatch domains to profile; the picker opens
                    // after profiling finishes.
                    FunctionMenuData.Type.CHOOSE_LINE -> {
                        if (AppRepo.dispatchDomainList.isNotEmpty()) {
                            itemList.add(getString(R.string.choose_connection))
                            floatingActions.add(Runnable {
                                lifecycleScope.launchWhenResumed {
                                    startLineProfiler { showHomeConnectionPicker(it) }
                                }
                            })
                        }
                    }
                }
            }
        }
        // Rows map to floatingActions by index, and the chosen action is posted to the UI thread
        // instead of running inside the click callback; dismissing the dialog restores the system
        // UI flags.
        val list = itemList.toTypedArray()
        val dialog = AlertDialog.Builder(this).setTitle(
            getString(R.string.app_name) + " " + Utils.getVersion()
        ).setItems(list) { _, which ->
            if (which >= 0 && which < floatingActions.size) {
                threadManager.postToUIThread(floatingActions[which])
            }
        }.setOnDismissListener {
            hideSystemUI()
        }.create()
        showAlertDialog(dialog)
    }

    /**
     * Returns 32 random bytes as URL-safe Base64 with no padding or line breaks, which is always
     * 43 characters, the PKCE code verifier format.
     */
    fun generateCodeVerifier(): String {
        val random = SecureRandom()
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * S256 PKCE challenge: the SHA-256 of the verifier's ASCII bytes, a 32-byte digest, encoded
     * the same way as the verifier, giving 43 characters.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun generateCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
        val messageDigest = MessageDigest.getInstance("SHA-256")
        val digest = messageDigest.digest(bytes)
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Treats ACTION_UP as a tap when the view moved less than 10 px on both axes, and then loads
     * the deposit page under homeUrl. Returning false leaves the event to the view's own touch
     * handling, so dragging still works.
     */
    private fun onImgDrag2Touch(
        click: AtomicLong, imgDrag2: DraggableImageView, that: MainActivity, v: View?, event: MotionEvent
    ): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            click.set(System.currentTimeMillis())
        } else if (event.action == MotionEvent.ACTION_UP) {
            val isClickEvent = Math.abs(imgDrag2.lastX - imgDrag2.beginX) < 10
                    && Math.abs(imgDrag2.lastY - imgDrag2.beginY) < 10
            if (isClickEvent) {
                binding.webview.loadUrl("$homeUrl/deposit")
            }
        }
        return false
    }

    private var isNeedToUseBestUrl = false
    /**
     * Puts the second button near the right edge, high on the screen. On a 1080x2400 screen with
     * density 3, Y = 2400 - 168 - 1860 = 372 and X = 1080 - 168 - 30 = 882.
     */
    private fun resetFloatingButton2Position() {
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        val density = resources.displayMetrics.density
        binding.imgDrag2.apply {
            translationY = screenHeight - (56 * density) - (620 * density)
            translationX = screenWidth - (56 * density) - (10 * density)
        }
    }

    /**
     * Same layout as the second button, but 200 dp above the bottom: with the same 1080x2400
     * screen at density 3, Y = 2400 - 168 - 600 = 1632 and X = 882.
     */
    private fun resetFloatingButtonPosition() {
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        val density = resources.displayMetrics.density
        binding.imgDrag.apply {
            translationY = screenHeight - (56 * density) - (200 * density)
            translationX = screenWidth - (56 * density) - (10 * density)
        }
    }

    /**
     * The cookie is scoped to homeUrl, so it must be set after homeUrl changes to reach the new
     * domain.
     */
    private fun setAgentCookie(it: String) {
        CookieManager.getInstance().setCookie(
            homeUrl, viewModel.getRegisterAgentCookie(it)
        )
    }

    /**
     * Writes the uagentId cookie for homeUrl when uagentId is not empty; setHomeUrl calls this
     * before loading, so the first request already carries it.
     */
    private fun setAgentId() {
        val cookieAgent = ""
        if (cookieAgent.isNotEmpty()) {
            setUAgentCookie(cookieAgent)
        } else {
            // Null cookie Agent
            if (uagentId.isNotEmpty()) {
                setUAgentCookie(uagentId)
            }
        }
    }

    /**
     * Stores the URL, saves it to AppRepo and rewrites the agent cookie before loading. An empty
     * URL is still stored, but nothing is loaded and the monitor is not started.
     */
    private fun setHomeUrl(url: String, currencyType: String? = null) {
        "setHomeUrl $url".loge()
        homeUrl = url
        AppRepo.domainUrl = homeUrl
        setAgentId()
        if (TextUtils.isEmpty(homeUrl)) {
            Log.e(TAG, "setHomeUrl: empty url")
            return
        }
        "loadUrl $homeUrl".loge()
        binding.webview.loadUrl(getHomeUrlWhenLoadHomePage(currencyType))
        portalHealthyMonitor.setUrl(homeUrl)
        portalHealthyMonitor.start()
    }

    private fun setUAgentCookie(it: String) {
        CookieManager.getInstance().setCookie(
            homeUrl, viewModel.getRegisterUAgentCookie(it)
        )
    }

    /**
     * True keeps the activity in portrait. onCreateWindow clears it and popTopWebView sets it
     * again.
     */
    private val isLockRotation = AtomicBoolean(true)
    /**
     * Follows the system auto-rotate toggle while rotation is unlocked. It runs on the main
     * looper, is registered in onStart and is unregistered in onStop.
     */
    private val accelerometerRotationListener: ContentObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                if (isLockRotation.get()) return
                if (Settings.System.getInt(
                        contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION, 0
                    )
                    == 1
                ) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }

    /**
     * Keeps the second floating button hidden; popTopWebView calls this again once the last pop-up
     * is gone.
     */
    private fun setupImgDrag2() {
        binding.imgDrag2.visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (firebaseHelper.isNeedFcm()) {
            Firebase.initialize(this)
            // Initialize Firebase App Check in your app.
            Firebase.appCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance(),
            )
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseAnalytics
                .getInstance(this)
                .setAnalyticsCollectionEnabled(true)
        }
        googleHelper.setOneTapLauncher(oneTapLauncher)
        lineHelper.setOneTapLauncher(oneTapLauncher4Line)
        adjustAdid = adjustHelper.fetchAdid(this)

        mContext = this
        // When the site is reported unhealthy, the current load stops, the cache and history are
        // cleared and homeUrl is loaded again, without a currency switch.
        portalHealthyMonitor.setListener { siteStatus ->
            when (siteStatus) {
                PortalHealthyMonitor.SiteStatus.HEALTHY -> TAG.logd()
                PortalHealthyMonitor.SiteStatus.UNHEALTHY -> {
                    TAG.logd()
                    binding.webview.stopLoading()
                    binding.webview.clearCache(true)
                    binding.webview.clearHistory()
                    binding.webview.loadUrl(homeUrl)
                }
            }
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        hideSystemUI()
        setContentView(binding.root)

        // Cookies, third-party ones included, are accepted for the main webview; onCreateWindow
        // does the same for each pop-up.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webview, true)
        binding.webview.run {
            setupWebViewSettings(this)
            // The client gets the Google, Line and Zalo helpers so that pages loaded in the main
            // webview can start those login flows.
            mWebViewClient = AeWebViewClient(this@MainActivity, viewModel, this)
            mWebViewClient!!.setGoogleHelper(googleHelper) //设置Google 环境
            mWebViewClient!!.setLineHelper(lineHelper) //设置Line环境
            mWebViewClient!!.setZaloHelper(zaloHelper) //设置Zalo环境
            webViewClient = mWebViewClient!!
            webChromeClient = chromeClient

            // This line removes the scrollbar, if you want to let it show, feel free to remove it
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

            // Non-data URLs go to an external app through ACTION_VIEW; data: URLs are saved on the
            // device.
            setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                "onDownloadStart $url".loge()
                if (!url.startsWith("data:")) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                } else {
                    createAndSaveFileFromBase64Url(url)
                }
            }
            // This is for downloading the image using save image function
            registerForContextMenu(binding.webview)
        }

        // After recreation the saved WebView state is restored instead of loading the home page
        // again.
        savedInstanceState?.run {
            binding.webview.restoreState(this)
        } ?: binding.webview.loadUrl(getHomeUrlWhenLoadHomePage())

        val click = AtomicLong()
        val imgDrag = binding.imgDrag

        // On ACTION_UP, the press length decides the action: longer than 5000 ms with
        // AppRepo.isShowInfo opens the debug picker; otherwise a move under 10 px on both axes
        // counts as a tap and opens the menu. Returning false lets the draggable view keep
        // handling the gesture.
        imgDrag.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN
            ) {
                click.set(System.currentTimeMillis())
            } else if (event.action == MotionEvent.ACTION_UP) {
                // A press longer than 5 seconds opens the debug line picker
                isShowDebug = System.currentTimeMillis() - click.get() > 5000L
                if (isShowDebug && AppRepo.isShowInfo) {
                    startLineProfiler {
                        showHomeConnectionPicker(it, true)
                    }
                    Toast.makeText(this@MainActivity.mContext, "Please Wait...", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    val isClickEvent = Math.abs(imgDrag.lastX - imgDrag.beginX) < 10
                            && Math.abs(imgDrag.lastY - imgDrag.beginY) < 10
                    if (isClickEvent) {
                        onClickFloatingButton()
                    }
                }
            }

            false
        }

        imgDrag.setImageResource(R.mipmap.ic_launcher_round)
        setupImgDrag2()
        setAgentId()
    }

    /**
     * Adds a "save image" entry only when the long press hits an image, and the entry opens the
     * image URL in an external app. URLUtil.isValidUrl returns false for null, so a missing URL
     * shows the toast.
     */
    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?,
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val result: WebView.HitTestResult = binding.webview.hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE ||
            result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
        ) {
            // Menu options to download images
            menu?.add(0, 1, 0, R.string.save_image)
                ?. setOnMenuItemClickListener {
                val downloadImageUrl: String? = result.extra
                if (URLUtil.isValidUrl(downloadImageUrl)) {
                    // Open the image link
                    "onDownloadStart: $downloadImageUrl".logd()
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(downloadImageUrl!!)
                    startActivity(i)
                } else {
                    Toast.makeText(
                        this,
                        "Sorry.. Something Went Wrong.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                false
            }
        }
    }

    /**
     * Stops the thread manager and destroys the main webview before AppConfig is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        threadManager.destroy()
        destroyWebView(binding.webview)
        AppConfig.getInstance().release()
    }

    /**
     * Request code 1 comes from the storage request in createAndSaveFileFromBase64Url. Either
     * outcome only shows a toast, and the download is not retried.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Toast.makeText(this, "Permission Success", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Permission denied
                    Toast.makeText(
                        this,
                        "Permission denied to read your External storage",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }

    /**
     * Restarts health monitoring on every resume, because onStop stops it; nothing is monitored
     * while homeUrl is empty.
     */
    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(homeUrl)) {
            portalHealthyMonitor.setUrl(homeUrl)
            portalHealthyMonitor.start()
        }
    }

    /**
     * Works together with restoreState in onCreate to bring back the page after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webview.saveState(outState)
    }

    /**
     * Applies the orientation rule, starts watching the auto-rotate setting and resumes whichever
     * webview is visible. It then moves both floating buttons back to their default positions and
     * listens for the keyboard.
     */
    override fun onStart() {
        super.onStart()
        if (isLockRotation.get()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (Settings.System.getInt(
                contentResolver,
                Settings.System.ACCELEROMETER_ROTATION, 0
            )
            == 1
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            true,
            accelerometerRotationListener
        )
        if (blankWebView.isEmpty()) {
            binding.webview.onResume()
        } else {
            blankWebView.last().onResume()
        }
        enterBackgroundTime = System.currentTimeMillis()
        resetFloatingButtonPosition()
        resetFloatingButton2Position()
        KeyboardUtils.addKeyboardToggleListener(this) {
            // 如果键盘不显示就把返回栏和状态栏隐藏
            if (!it) {
                hideSystemUI()
            }
        }
        sessionStart = System.currentTimeMillis()
    }

    /**
     * Undoes onStart: the observer and keyboard listeners are removed, the visible webview is
     * paused and health monitoring stops.
     */
    override fun onStop() {
        super.onStop()
        contentResolver.unregisterContentObserver(accelerometerRotationListener)
        if (blankWebView.isEmpty()) {
            binding.webview.onPause()
        } else {
            blankWebView.last().onPause()
        }
        KeyboardUtils.removeAllKeyboardToggleListeners()
        enterBackgroundTime = System.currentTimeMillis()
        portalHealthyMonitor.stop()
    }

    /**
     * LOW_PROFILE only dims the status and navigation bars and LAYOUT_STABLE keeps the layout from
     * shifting; neither flag hides the bars.
     */
    fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }

    /**
     * Forwards results to Zalo when it is needed, then answers a pending file chooser. A single
     * pick becomes a one-element array, other returned data goes through parseResult, and a cancel
     * with no data sends null. The callback is cleared afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (zaloHelper.isNeedZalo()) {
            zaloHelper.onActivityResult(this, requestCode, resultCode, data)
        }
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mOpenFileCallback) return
            val result: Uri? = if (null == data || resultCode != RESULT_OK) null else data.data
            if (result != null) {
                mOpenFileCallback!!.onReceiveValue(arrayOf(result))
            } else if (data != null) {
                mOpenFileCallback!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    )
                )
            } else {
                mOpenFileCallback!!.onReceiveValue(null)
            }
            mOpenFileCallback = null
        }
    }

    /**
     * Closes the top pop-up first; otherwise the main webview goes back. super is not called, so
     * back never finishes the activity from here.
     */
    override fun onBackPressed() {
        if (!popTopWebView()) {
            binding.webview.goBack()
        }
    }

    /**
     * Redraws the root view after 2 s and puts both floating buttons back at their default
     * positions for the new screen size; in landscape the web client also adjusts the page body
     * height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        "orientation=$orientation".logd()

        val activityRootView =
            findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        activityRootView.postInvalidateDelayed(2000)
        resetFloatingButtonPosition()
        resetFloatingButton2Position()

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWebViewClient!!.setBodyHeight()
        }
    }

    /**
     * Perceived brightness from the 0.299/0.587/0.114 weights. White gives darkness 0, black gives
     * 1, and grey 128,128,128 gives about 0.498, which counts as not dark.
     */
    fun isColorDark(color: Int): Boolean {
        val darkness =
            1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.5
    }

    /**
     * A dark color clears LIGHT_STATUS_BAR so the status bar icons are drawn light; a light color
     * sets it so they are drawn dark.
     */
    fun setStatusBarColor(color: Int) {
        val decorView = window?.decorView
        val wic = decorView?.systemUiVisibility
        if (wic != null) {
            if (isColorDark(color)) {
                getWindow()?.getDecorView()?.setSystemUiVisibility(
                    wic and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                )
            } else {
                getWindow()?.getDecorView()?.setSystemUiVisibility(
                    wic or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                )
            }
        }
        getWindow()?.setStatusBarColor(color)
    }

    /**
     * Shared by the main webview and each pop-up. It turns on JavaScript, storage, zoom and mixed
     * content, and builds the custom user agent from the OS version, device model and app build
     * fields.
     */
    private fun setupWebViewSettings(webView: WebView) {
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            builtInZoomControls = true
            cacheMode = WebSettings.LOAD_DEFAULT
            this@MainActivity.userAgentString = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " +
                    Utils.getDeviceModel() +
                    "; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Mobile Safari/537.36 App/${BuildConfig.APPLICATION_ID} AppVersion/${BuildConfig.VERSION_NAME} AppType/H5"
            userAgentString = this@MainActivity.userAgentString
            "user-agent=${this@MainActivity.userAgentString}".logd()
            useWideViewPort = true
            loadWithOverviewMode = true
            // With this and javaScriptCanOpenWindowsAutomatically, window.open and target=_blank
            // links reach chromeClient.onCreateWindow instead of loading in place.
            setSupportMultipleWindows(isSupportMultipleWindows)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO)
            }
        }
    }

    /**
     * Waits until the activity is resumed, then profiles AppRepo.dispatchDomainList with the check
     * path plus the current time, which makes each check URL different, and passes the resulting
     * lines to callBack.
     */
    fun startLineProfiler(callBack: (List<AutoLineData>) -> Unit) {
        lifecycleScope.launchWhenResumed {
            val autoLineList = landingViewModel.getAutoLinesInfo(
                AppRepo.dispatchDomainList,
                AppRepo.checkUrlPath + System.currentTimeMillis()
            )
            callBack.invoke(autoLineList)
        }
    }

    /**
     * Lists the profiled lines and switches homeUrl to the chosen one, together with the currency
     * held in PostInterceptJSInterface. When isShow is set, the title also shows the agent id and
     * the push registration id. The positive button profiles again and reopens the picker with
     * fresh results.
     */
    internal fun showHomeConnectionPicker(
        list: List<AutoLineData>,
        isShow: Boolean = false
    ) {
        // The JPush registration id is fetched only when JPush is in use; otherwise it stays
        // empty.
        val registrationId =
            if (jPushHelper.isNeedJPush()) jPushHelper.getJPushRegID(mContext!!) else ""
        val textView = TextView(mContext)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        textView.setPadding(40, 30, 0, 0)
        textView.setLayoutParams(params)
        var agentId = ""
        if ("".length > 0) {
            // do nothing
        } else if (uagentId.length > 0) {
            agentId = uagentId
        }
        textView.setText(
            getString(R.string.choose_connection) +
                    (if (isShow) "\nAgent: " + "UlAgent:" + agentId + "\nRegistrationId: " + registrationId
                    else ""),
        )
        textView.setTextColor(
            ContextCompat.getColor(
                textView.getContext(),
                R.color.black,
            ),
        )
        textView.setTextSize(20f)
        val container: ViewGroup = LinearLayout(mContext)
        container.addView(textView)
        val builder = AlertDialog.Builder(this).setCustomTitle(container)
        val needShowList = ArrayList<AutoLineData>()
        // Only lines with speed above -1 are shown, so speeds 120, -1 and 0 leave the entries with
        // 120 and 0.
        for (lineData in list) {
            if (lineData.speed > -1) {
                needShowList.add(lineData)
            }
        }
        val adapter = AutoLineAdapter(this, needShowList, homeUrl)
        adapter.isShowLineInfo = isShow
        val d = builder.setAdapter(adapter) { dialog, which ->
            setHomeUrl(needShowList[which].url, PostInterceptJSInterface.currencyAtom.get())
            dialog.dismiss()
        }
            .setOnDismissListener { hideSystemUI() }
            .setPositiveButton(
                getString(R.string.reprofile_connections)
            ) { dialog, _ ->
                startLineProfiler {
                    // re-launch line profiler
                    dialog.dismiss()
                    showHomeConnectionPicker(it)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        showAlertDialog(d)
    }

    private fun showAlertDialog(d: AlertDialog) {
        d.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        ) //先屏蔽掉不可获取焦点的属性
        // Showing is skipped while the activity is finishing, because showing a dialog for a dying
        // window throws; the flag changes around it still run.
        if (!isFinishing) {
            d.show()
        }
        //隐藏主窗口上的状态栏和虚拟导航栏
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility
        //再移除掉不可获取焦点的属性
        d.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * A single instance serves the main webview and, through the assignment in onCreateWindow,
     * every pop-up, so console logs and progress come from all of them.
     */
    private val chromeClient = object :
        WebChromeClient() {
        // Returning false keeps WebView's default console logging as well.
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            mConsoleMessageLogger.append("[").append(cm.messageLevel().name).append("]")
            mConsoleMessageLogger.append(cm.message()).append("\n")
            return false
        }

        // Unlocks rotation and builds a new WebView for the requested window, with the same
        // settings, cookies and download handling as the main one. The transport must hold the new
        // view before sendToTarget, and returning true tells WebView a window was made. Any
        // exception returns false, so no window opens.
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            isLockRotation.set(false)
            if (Settings.System.getInt(
                    contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, 0
                )
                == 1
            ) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Use another webView
            return try {
                val context = view.context
                val newWebView = WebView(context)
                newWebView.settings.apply {
                    domStorageEnabled = true
                    javaScriptEnabled = true
                    allowContentAccess = true
                    allowUniversalAccessFromFileURLs = true
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    userAgentString = this.userAgentString
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportMultipleWindows(true)
                    mediaPlaybackRequiresUserGesture = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this@MainActivity.binding.webview.setImportantForAutofill(
                            View.IMPORTANT_FOR_AUTOFILL_AUTO
                        )
                    }
                }

                // Applies the shared settings and the composed user agent after the settings block
                // above.
                setupWebViewSettings(newWebView)
                newWebView.webChromeClient = this
                newWebView.webViewClient = AeWebViewClient(
                    this@MainActivity, viewModel, newWebView
                )

                newWebView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                cookieManager.setAcceptThirdPartyCookies(newWebView, true)
                // Added as the last child, so getTopWebView and popTopWebView see it as the top
                // view.
                binding.webviewHost.addView(newWebView)
                (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
                resultMsg.sendToTarget()
                blankWebView.add(newWebView)

                // The parent page is paused while the pop-up is shown; popTopWebView resumes it.
                binding.webview.onPause() // pause the parent page

                // The floating button shows a close icon, matching onClickFloatingButton closing
                // the pop-up first.
                binding.imgDrag.setImageResource(R.drawable.baseline_close)
                binding.imgDrag2.visibility = View.GONE

                newWebView.setDownloadListener { url, _, _, _, _ ->
                    "onDownloadStart $url".loge()
                    if (url.startsWith("data:")) {
                        createAndSaveFileFromBase64Url(url)
                        return@setDownloadListener
                    }
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "onCreateWindow", e)
                false
            }
        }

        // Called when a page closes its own window; popTopWebView then removes the topmost pop-up
        // from the host and resumes the view beneath it.
        override fun onCloseWindow(window: WebView) {
            TAG.logd()
            hideSystemUI()

            window.destroy()

            popTopWebView()
        }

        // Runs on the main thread through lifecycleScope; at 100 percent the status text is
        // hidden.
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            "onProgressChanged: $newProgress".logi()
            lifecycleScope.launch {
                if (newProgress >= 100) {
                    hideLoading()
                }
                updateWebviewProgress(this@MainActivity, newProgress)
            }
        }

        // Always offers an image picker through ACTION_GET_CONTENT, whatever fileChooserParams ask
        // for. Returning true means the callback will be answered in onActivityResult.
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            "onShowFileChooser".logd()
            mOpenFileCallback = filePathCallback
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                FILECHOOSER_RESULTCODE,
            )
            return true
        }
    }

    /**
     * Removes the highest pop-up WebView at index 1 or above, so the view at index 0 is never
     * removed. It returns whether one was removed. After 200 ms, if at most one child is left, the
     * launcher icon and the hidden second button come back. On removal it resumes the next visible
     * view and locks rotation to sensor portrait.
     */
    fun popTopWebView(): Boolean {
        var res = false
        if (binding.webviewHost.childCount > 1) {
            for (i in binding.webviewHost.childCount - 1 downTo 1) {
                val v: View? = binding.webviewHost.getChildAt(i)
                if (v is WebView) {
                    blankWebView.remove(v)
                    destroyWebView(v)
                    binding.webviewHost.removeViewAt(i)
                    res = true
                    break
                }
            }
        }
        lifecycleScope.launch {
            delay(200)
            if (binding.webviewHost.childCount <= 1) {
                binding.imgDrag.setImageResource(R.mipmap.ic_launcher_round)
                setupImgDrag2()
            }
        }
        if (res) {
            if (blankWebView.size > 0) {
                blankWebView.last().onResume()
            } else {
                binding.webview.onResume()
            }
            isLockRotation.set(true)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        return res
    }

    /**
     * Opens the URL in another app. If the top view is a pop-up that never loaded a page of its
     * own (empty originalUrl), that pop-up is closed. A launch failure shows an error dialog.
     */
    fun openExternalUrl(url: String) {
        "openExternalUrl $url".logd()
        mLoadingExternalUrl = url
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
            val webView = getTopWebView()
            if (webView != null && webView != binding.webview) {
                if (TextUtils.isEmpty(webView.originalUrl)) {
                    popTopWebView()
                }
            }
        } catch (e: Exception) {
            showError("", e.localizedMessage!!)
        }
    }

    fun openIntentUrl(url: String): Boolean {
        mLoadingExternalUrl = url
        var isIntent = false
        if (url.startsWith("intent://")) {
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (fallbackUrl != null && fallbackUrl.length != 0) {
                        val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                        startActivity(fallbackIntent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isIntent = true
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            isIntent = true
        }
        if (isIntent) {
            val webView = getTopWebView()
            if (webView != null && webView != binding.webview) {
                if (TextUtils.isEmpty(webView.originalUrl)) {
                    popTopWebView()
                }
            }
        }
        return isIntent
    }

    /**
     * Empties the console log buffer in place, keeping the same StringBuilder.
     */
    fun resetConsoleMessageLogger() {
        mConsoleMessageLogger.setLength(0)
    }

    fun setLoadingExternalUrl(url: String?) {
        mLoadingExternalUrl = url
    }

    fun showError(title: CharSequence, msg: CharSequence) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .setOnDismissListener { hideSystemUI() }
            .create()
        showAlertDialog(dialog)
    }

    /**
     * The text is always updated, but the view only becomes visible when mToggleUrl is set;
     * hideLoading hides it when progress reaches 100.
     */
    fun showLoading(url: String?) {
        binding.statusText.text = url
        if (mToggleUrl)
            binding.statusText.visibility = View.VISIBLE
    }

    /**
     * Unlike openExternalUrl, this shows no error dialog and closes no pop-up; a missing handler
     * throws to the caller.
     */
    fun simpleOpenExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }
}
