package com.ae.common

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.ae.common.device.DeviceHelper
import com.ae.common.fb.FbHelper
import com.ae.common.firebase.FirebaseHelper
import com.ae.common.zalo.ZaloHelper
import com.ae.portal.MainActivity
import com.ae.portal.request
import com.ae.portal.common.engagelab.EngageLabHelper
import com.ae.portal.common.jpush.JPushHelper
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.firebase.Firebase
import com.google.firebase.initialize
import com.linecorp.linesdk.auth.LineLoginApi
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInHelpersTest {

    /**
     * A fresh activity for each test, taken through create, start and resume by setup().
     */
    private lateinit var main: MainActivity
    /**
     * Shared by both listeners and compared whole at the end of a test, so any extra or missing
     * callback fails it.
     */
    private val outcomes = mutableListOf<String>()

    @Before
    fun setUp() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Records each callback as success:token, failure:message or cancel.
     */
    private val zaloListener = object : ZaloHelper.SignInListener {
        override fun onSuccess(token: String) { outcomes.add("success:$token") }
        override fun onFailure(message: String) { outcomes.add("failure:$message") }
        override fun onCancel() { outcomes.add("cancel") }
    }
    /**
     * Forwards Facebook callbacks into zaloListener, so both helpers write the same record format.
     */
    private val fbListener = object : FbHelper.Listener {
        override fun onSuccess(result: LoginResult) = zaloListener.onSuccess(result.accessToken)
        override fun onFailure(error: Exception) = zaloListener.onFailure(error.message!!)
        override fun onCancel() = zaloListener.onCancel()
    }

    /** A page in MainActivity's WebView navigates to [url], which the app keeps. */
    private fun page(url: String) {
        val webView = main.binding.webview
        // A true return means the WebViewClient handled the aesignin link itself rather than
        // loading it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url)))
    }

    /** The page's last window.onAeSignIn call, as provider:outcome:value. */
    private fun told(): String {
        val call = shadowOf(main.binding.webview).lastEvaluatedJavascript
        // Strips the call wrapper and parses the rest as a JSON array, so string arguments come
        // back unescaped; window.onAeSignIn("line","success","line-jwt"); becomes
        // line:success:line-jwt.
        val args = JSONArray("[" + call.removePrefix("window.onAeSignIn(").removeSuffix(");") + "]")
        return (0 until args.length()).joinToString(":") { args.getString(it) }
    }

    @Test
    fun googleSignInFromThePage() {
        page("aesignin://google?clientId=")
        assertTrue(told().startsWith("google:failure:Google sign in failure"))

        // The first case copies this intent and adds a token, so the first two cases differ only
        // by the token extra.
        val account = Intent().putExtra(SignInClient.EXTRA_ACCOUNT_ID, "me@example.test")
        // The four cases are a token, an account without a token, no data and a cancel.
        for ((code, data) in listOf(
            Activity.RESULT_OK to Intent(account).putExtra(SignInClient.EXTRA_ID_TOKEN, "id-\"token\""),
            Activity.RESULT_OK to account,
            Activity.RESULT_OK to null,
            Activity.RESULT_CANCELED to null,
        )) {
            page("aesignin://google?clientId=client-1")
            // The result is dispatched under the request code of the last IntentSender launch,
            // which the page's sign-in has just made.
            main.activityResultRegistry.dispatchResult(shadowOf(main).lastIntentSenderRequest.requestCode, code, data)
            outcomes.add(told())
        }
        // The quoted token survives the JavaScript call and the JSON parse unchanged.
        assertEquals(listOf("google:success:id-\"token\"", "google:failure:GoogleIdToken is null",
            "google:failure:Google sign in failed", "google:cancel:"), outcomes)
    }

    @Test
    fun lineSignInFromThePage() {
        for ((code, data) in listOf(
            Activity.RESULT_OK to Intent().putExtra(LineLoginApi.EXTRA_ID_TOKEN, "line-jwt"),
            Activity.RESULT_OK to Intent(),
            Activity.RESULT_OK to null,
            Activity.RESULT_CANCELED to null,
        )) {
            page("aesignin://line?channelId=channel-1")
            // The LINE login intent must carry the channel id from the URL and the profile and
            // openid scopes.
            val login = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals("channel-1", login.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID))
            assertEquals(listOf("profile", "openid"), login.getStringArrayListExtra(LineLoginApi.EXTRA_SCOPES))
            // receiveResult hands the result back to the activity as if the started login had
            // returned.
            shadowOf(main).receiveResult(login, code, data)
            outcomes.add(told())
        }
        // An intent without a token and a null intent give different failure messages.
        assertEquals(listOf("line:success:line-jwt", "line:failure:Cannot get token.", "line:failure:Login failure.", "line:cancel:"), outcomes)
    }

    @Test
    fun zaloSignInExchangesTheCodeWithItsVerifier() {
        page("aesignin://zalo") // Zalo is off for vl6: the page starts nothing
        assertNull(shadowOf(main).nextStartedActivityForResult)

        // Calling the helper directly skips the page's gate, so the login does start.
        val zalo = main.zaloHelper
        zalo.registerListener(zaloListener)
        zalo.authenticateZaloWithAuthenType(main)
        val login = shadowOf(main).nextStartedActivityForResult
        // Only the challenge's length is checked, not its value.
        assertEquals(43, login.intent.getStringExtra(ZaloSDK.EXTRA_CODE_CHALLENGE)!!.length)
        // A successful result is reported as success even with a bare intent.
        zalo.onActivityResult(main, login.requestCode, Activity.RESULT_OK, Intent())
        // removeAt empties the record, so the next assertion sees only the cancelled case.
        assertTrue(outcomes.removeAt(0).startsWith("success:"))

        zalo.authenticateZaloWithAuthenType(main)
        // The error extra of a cancelled result becomes a failure message rather than a cancel.
        zalo.onActivityResult(main, ZaloSDK.REQUEST_CODE, Activity.RESULT_CANCELED, Intent().putExtra(ZaloSDK.EXTRA_ERROR, "access_denied"))
        assertEquals(listOf("failure:access_denied"), outcomes)
    }

    @Test
    fun facebookInitialisesOnceAndLogsIn() {
        val fb = FbHelper()
        assertFalse(fb.isInitialized())
        fb.logOut() // before initialising: nothing to do
        fb.initSdk(main, "fb-app")
        // The second initSdk is ignored, so the first application id stays.
        fb.initSdk(main, "other-app")
        assertTrue(fb.isInitialized())
        assertEquals("fb-app", FacebookSdk.applicationId)
        assertNull(FacebookSdk.clientToken) // no client token for this product

        val fragment = Fragment()
        // commitNow attaches the fragment at once, so it can start a login right away.
        main.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // The three results map to success, cancel and failure, in that order.
        for ((code, data) in listOf(
            Activity.RESULT_OK to Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"),
            Activity.RESULT_CANCELED to null,
            Activity.RESULT_OK to Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"),
        )) {
            fb.logInWithReadPermissions(main, listOf("email"), fbListener)
            val login = shadowOf(main).nextStartedActivityForResult.intent
            // The login intent carries the app id given to the first initSdk.
            assertEquals("fb-app", login.getStringExtra(LoginManager.EXTRA_APP_ID))
            shadowOf(main).receiveResult(login, code, data)
        }
        // The fragment overload starts its login through the same activity, so the started intent
        // is read from main.
        fb.logInWithReadPermissions(fragment, listOf("email"), fbListener)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fragment-token"))
        assertEquals(listOf("success:fb-token", "cancel", "failure:denied", "success:fragment-token"), outcomes)

        fb.logOut()
        // After logOut no current access token remains.
        assertNull(LoginManager.getInstance().currentAccessToken)
    }

    @Test
    fun deviceIdsAreEncryptedAndFallBack() = runBlocking {
        val resolver = main.contentResolver
        val helper = DeviceHelper()
        val key = "ENCRYPT_KEY_PLACEHOLDER"
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-1")
        Settings.Secure.putString(resolver, "advertising_id", "gaid-1")
        // Each id comes back encrypted and is decrypted with the same key for comparison.
        assertEquals("android-1", AESCryptUtil.decrypt(helper.getDeviceAndroidId(main), key))
        assertEquals("android-1", AESCryptUtil.decrypt(helper.getDeviceUUIDFlow(main), key))
        assertEquals("gaid-1", AESCryptUtil.decrypt(helper.getDeviceGAID(main), key))

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "")
        // Once ANDROID_ID is cleared, the UUID falls back to the advertising id.
        assertEquals("gaid-1", AESCryptUtil.decrypt(helper.getDeviceUUIDFlow(main), key))
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1)
        // With ad tracking limited, the advertising id is withheld entirely, encrypted or not.
        assertEquals("", helper.getDeviceGAID(main))
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0)
        Settings.Secure.putString(resolver, "advertising_id", "00000000-0000-0000-0000-000000000000")
        assertEquals("", helper.getDeviceGAID(main))
    }

    @Test
    fun pushGatesAndIds() {
        // Every push and Zalo gate is off in this build.
        assertFalse(FirebaseHelper().isNeedFcm())
        assertFalse(JPushHelper().isNeedJPush())
        assertFalse(EngageLabHelper().isNeedEngageLab())
        assertFalse(ZaloHelper().isNeedZalo())

        val tokens = mutableListOf<String>()
        // The callback receives the token as its receiver; before Firebase is initialised it is
        // not called.
        FirebaseHelper().waitForCompleteSuccessfulToken { tokens.add(this) }
        assertTrue(tokens.isEmpty()) // no token before Firebase is set up
        Firebase.initialize(main)
        FirebaseHelper().waitForCompleteSuccessfulToken { tokens.add(this) }
        // After initialisation exactly one token is delivered.
        assertEquals(1, tokens.size)

        JPushHelper().init(main) // off for vl6: nothing registered
        assertEquals("", JPushHelper().getJPushRegID(main))
        // Initialising JPush directly, around the helper's gate, yields a registration id.
        cn.jpush.android.api.JPushInterface.init(main)
        assertTrue(JPushHelper().getJPushRegID(main).isNotEmpty())
        // The EngageLab id stays the same across helper instances.
        assertEquals(EngageLabHelper().getRegisterId(main), EngageLabHelper().getRegisterId(main))
    }
}
