/*
 * Runs Zalo login with PKCE and reports an access token or an error message to a SignInListener.
 * Each authenticateZaloWithAuthenType call makes a fresh verifier and challenge, sends the
 * challenge to the SDK and builds a completion listener holding the verifier. The host activity
 * must pass its result to onActivityResult, which reattaches that listener before the SDK
 * finishes; on an OAuth code the listener trades code plus verifier for a token. isNeedZalo checks
 * the build's product code against a fixed list.
 */
package com.ae.common.zalo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.ae.portal.BuildConfig
import com.zing.zalo.zalosdk.oauth.LoginVia
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener
import com.zing.zalo.zalosdk.oauth.OauthResponse
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import javax.inject.Inject

/**
 * ZaloHelper handles Zalo authentication and provides listener for success/failure callbacks.
 */
class ZaloHelper @Inject constructor() {

    /**
     * Also set by registerListener; results arriving while it is null are dropped.
     */
    var listener: SignInListener? = null
    /**
     * Replaced on every authenticate call, so only the latest attempt's listener gets SDK results.
     */
    private var oAuthCompleteListener: OAuthCompleteListener? = null

    private val wlList = listOf("qa5", "qa1", "v02", "vh7", "v88")
    fun isNeedZalo() = BuildConfig.Product in wlList

    // Function to generate a code challenge from the code verifier (PKCE)
    private fun generateCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray(StandardCharsets.US_ASCII)
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // The 32-byte SHA-256 digest encodes to 43 characters, with no padding or line breaks.
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    // Function to generate a random code verifier (PKCE)
    private fun generateCodeVerifier(): String {
        val sr = SecureRandom()
        val code = ByteArray(32)  // Code verifier should be a random byte array of size 32
        sr.nextBytes(code)
        // 32 random bytes become 43 URL-safe characters.
        return Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun setOAuthCompleteListener() {
        ZaloSDK.Instance.setOauthCompletedListener(oAuthCompleteListener)
    }

    fun authenticateZaloWithAuthenType(activity: Activity) {
        val codeVerifier = generateCodeVerifier()
        val codeChallenge = generateCodeChallenge(codeVerifier)
        // Captures codeVerifier and activity, so the token exchange sends the verifier whose
        // challenge went out in this same call.
        oAuthCompleteListener = object : OAuthCompleteListener() {
            override fun onAuthenError(error: ErrorResponse?) {
                super.onAuthenError(error)
                listener?.onFailure(error?.errorMsg ?: "Unknown error")
            }

            override fun onGetOAuthComplete(response: OauthResponse?) {
                super.onGetOAuthComplete(response)
                val code = response?.oauthCode ?: ""

                ZaloSDK.Instance.getAccessTokenByOAuthCode(
                    activity, code, codeVerifier, object : ZaloOpenAPICallback {
                        override fun onResult(response: JSONObject?) {
                            // optInt gives 0 when the key is absent, so a response without "error"
                            // counts as success; a null response gives -1 and a failure naming it.
                            val errorCode = response?.optInt("error") ?: -1
                            if (errorCode == 0) {
                                val accessToken = response?.optString("access_token")
                                listener?.onSuccess(accessToken!!)
                            } else {
                                listener?.onFailure("Can not get access token ($errorCode)).")
                            }
                        }
                    }
                )
            }

            override fun onZaloNotInstalled(context: Context?) {
                super.onZaloNotInstalled(context)
            }
        }
        ZaloSDK.Instance.authenticateZaloWithAuthenType(
            activity, LoginVia.APP_OR_WEB, codeChallenge, oAuthCompleteListener
        )
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Reinstalls the latest attempt's listener first; before any authenticate call this passes
        // null.
        setOAuthCompleteListener()
        ZaloSDK.Instance.onActivityResult(activity, requestCode, resultCode, data)
    }

    fun registerListener(listener: SignInListener) {
        this.listener = listener
    }

    interface SignInListener {
        fun onSuccess(token: String)

        fun onFailure(message: String)

        fun onCancel()
    }

}
