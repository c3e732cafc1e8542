/*
 * Runs Google Identity sign-in through an activity result launcher owned by the host activity. The
 * calls have to come in order: init builds the client and request, and setOneTapLauncher and
 * registerSignInListener supply the launcher and the result receiver. signIn then fetches the
 * sign-in intent and launches it, and the host passes the returned ActivityResult to
 * onActivityResult, which pulls out the ID token. Calling signIn before init or setOneTapLauncher
 * throws, because those lateinit fields are still unset.
 */
package com.ae.common.google

import android.content.IntentSender
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.api.ApiException
import java.util.Date
import javax.inject.Inject

class GoogleHelper @Inject constructor() {

    private val TAG = "GoogleHelper"

    private lateinit var oneTapClient: SignInClient
    private lateinit var signInIntentRequest: GetSignInIntentRequest
    private lateinit var oneTapLauncher: ActivityResultLauncher<IntentSenderRequest>
    private var signInListener: SignInListener? = null

    fun init(activity: AppCompatActivity, clientId: String) {
        oneTapClient = Identity.getSignInClient(activity)
        // The nonce is the current time in milliseconds as a string, fixed when the request is
        // built, so every signIn reuses it until init runs again.
        signInIntentRequest = GetSignInIntentRequest.builder()
            .setNonce(Date().time.toString())
            .setServerClientId(clientId)
            .build()
    }

    fun registerSignInListener(listener: SignInListener) {
        signInListener = listener
    }

    fun setOneTapLauncher(oneTapLauncher: ActivityResultLauncher<IntentSenderRequest>) {
        this.oneTapLauncher = oneTapLauncher
    }

    fun signIn() {
        // Both failure paths report through onFailure with a prefixed message: an async failure to
        // get the intent, or a SendIntentException when launching it.
        oneTapClient.getSignInIntent(signInIntentRequest)
            .addOnSuccessListener { intent ->
                try {
                    oneTapLauncher.launch(
                        IntentSenderRequest.Builder(intent).build()
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.e(TAG, "Couldn't start One Tap UI: ${e.localizedMessage}")
                    signInListener?.onFailure("Google sign in exception: ${e.localizedMessage}")
                }
            }
            .addOnFailureListener {
                signInListener?.onFailure("Google sign in failure: ${it.localizedMessage}")
            }
    }

    fun onActivityResult(result: ActivityResult) {
        // Any result code other than RESULT_OK, such as the user backing out, is reported as
        // onCancel rather than as a failure.
        if (result.resultCode == AppCompatActivity.RESULT_OK) {
            val data = result.data
            try {
                val credential = oneTapClient.getSignInCredentialFromIntent(data)
                // A credential with no ID token is a failure; the non-null branch below depends on
                // this check.
                if (credential.googleIdToken == null) {
                    signInListener?.onFailure("GoogleIdToken is null")
                } else {
                    signInListener?.onSuccess(credential.googleIdToken!!)
                }
            } catch (e: ApiException) {
                // The ApiException detail is not passed on; listeners only get this fixed message.
                signInListener?.onFailure("Google sign in failed")
            }
        } else {
            signInListener?.onCancel()
        }
    }

    interface SignInListener {
        fun onSuccess(token: String)
        fun onFailure(message: String)
        fun onCancel()
    }
}
