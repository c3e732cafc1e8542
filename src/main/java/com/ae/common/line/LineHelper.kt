/*
 * Wraps LINE login: signIn starts a login intent through an ActivityResultLauncher the caller
 * supplies, and the caller hands the ActivityResult back to onActivityResult, which turns it into
 * one SignInListener callback. setOneTapLauncher must come before signIn, and registerListener
 * before the result arrives.
 */
package com.ae.common.line

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import javax.inject.Inject

class LineHelper @Inject constructor() {
    /**
     * Lateinit, so calling signIn before setOneTapLauncher throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oneTapLauncher4Line: ActivityResultLauncher<Intent>
    private var signInListener: SignInListener? = null

    private fun getLoginIntent(context: Context, channelId: String): Intent {
        // Asks for profile access and OpenID Connect, the scope tied to the ID token read back in
        // onActivityResult.
        val lineAuthenticationParams = LineAuthenticationParams.Builder()
            .scopes(listOf(Scope.PROFILE, Scope.OPENID_CONNECT))
            .build()

        return LineLoginApi.getLoginIntent(
            context,
            channelId,
            lineAuthenticationParams
        )
    }

    fun onActivityResult(result: ActivityResult) {
        // Every result code other than RESULT_OK, not only a user cancel, is reported as onCancel.
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val loginResult = LineLoginApi.getLoginResultFromIntent(data)
                // Only the raw ID token string goes to the listener; without one the login counts
                // as a failure.
                val token = loginResult.lineIdToken?.rawString
                if (token != null) {
                    signInListener?.onSuccess(token)
                } else {
                    signInListener?.onFailure("Cannot get token.")
                }
            } else {
                signInListener?.onFailure("Login failure.")
            }
        } else {
            signInListener?.onCancel()
        }
    }

    fun registerListener(signInListener: SignInListener) {
        this.signInListener = signInListener
    }

    fun setOneTapLauncher(oneTapLauncher4Line: ActivityResultLauncher<Intent>) {
        this.oneTapLauncher4Line = oneTapLauncher4Line
    }

    fun signIn(context: Context, channelId: String) {
        val loginIntent = getLoginIntent(context, channelId)
        oneTapLauncher4Line.launch(loginIntent)
    }

    interface SignInListener {
        fun onSuccess(token: String)

        fun onFailure(message: String)

        fun onCancel()
    }
}
