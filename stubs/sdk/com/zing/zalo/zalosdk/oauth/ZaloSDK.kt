// Stand-in for the Zalo SDK's OAuth client (not served by a registry here). It plays the Zalo
// login and token server on the device: the login screen is started for a result, a successful
// result gets an authorization code bound to the PKCE S256 challenge, and the code is exchanged
// for an access token only with the verifier that the challenge was made from.
package com.zing.zalo.zalosdk.oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.zing.zalo.zalosdk.oauth.model.ErrorResponse
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class ZaloSDK private constructor() {

    private var listener: OAuthCompleteListener? = null
    private var pendingChallenge: String? = null
    private val challengeByCode = HashMap<String, String>()

    fun setOauthCompletedListener(listener: OAuthCompleteListener?) {
        this.listener = listener
    }

    fun authenticateZaloWithAuthenType(
        activity: Activity,
        loginVia: LoginVia,
        codeChallenge: String,
        listener: OAuthCompleteListener?,
    ) {
        this.listener = listener
        pendingChallenge = codeChallenge
        val intent = Intent(ACTION_LOGIN)
            .putExtra(EXTRA_CODE_CHALLENGE, codeChallenge)
            .putExtra(EXTRA_LOGIN_VIA, loginVia.name)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Reads the login screen's result; returns whether it was the login's. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val challenge = pendingChallenge
        pendingChallenge = null
        val error = data?.getStringExtra(EXTRA_ERROR)
        if (resultCode != Activity.RESULT_OK || error != null || challenge == null) {
            listener?.onAuthenError(ErrorResponse(ERROR_LOGIN, error ?: "Login was cancelled"))
            return true
        }
        val code = UUID.randomUUID().toString()
        challengeByCode[code] = challenge
        listener?.onGetOAuthComplete(OauthResponse(code))
        return true
    }

    fun getAccessTokenByOAuthCode(
        context: Context,
        code: String,
        codeVerifier: String,
        callback: ZaloOpenAPICallback,
    ) {
        val challenge = challengeByCode.remove(code)
        val result = JSONObject()
        when {
            challenge == null -> result.put("error", ERROR_INVALID_CODE)
            s256(codeVerifier) != challenge -> result.put("error", ERROR_INVALID_VERIFIER)
            else -> result.put("error", 0)
                .put("access_token", UUID.randomUUID().toString())
                .put("refresh_token", UUID.randomUUID().toString())
        }
        callback.onResult(result)
    }

    private fun s256(verifier: String): String =
        Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )

    companion object {
        const val ACTION_LOGIN = "com.zing.zalo.zalosdk.LOGIN"
        const val EXTRA_CODE_CHALLENGE = "code_challenge"
        const val EXTRA_LOGIN_VIA = "login_via"
        const val EXTRA_ERROR = "error"
        const val REQUEST_CODE = 64725
        const val ERROR_LOGIN = -1111
        const val ERROR_INVALID_CODE = -14002
        const val ERROR_INVALID_VERIFIER = -14019

        @JvmField
        val Instance = ZaloSDK()
    }
}

enum class LoginVia { APP, WEB, APP_OR_WEB }

open class OAuthCompleteListener {
    open fun onAuthenError(p0: ErrorResponse?) {}
    open fun onGetOAuthComplete(response: OauthResponse?) {}
    open fun onZaloNotInstalled(p0: Context?) {}
}

class OauthResponse(val oauthCode: String)

fun interface ZaloOpenAPICallback {
    fun onResult(response: JSONObject?)
}
