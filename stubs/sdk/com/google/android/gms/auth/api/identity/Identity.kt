// Stand-in for Google Identity's sign-in client (Play services are not on these machines). The
// sign-in intent starts the account picker for a result; the result intent carries the chosen
// account (EXTRA_ACCOUNT_ID) and, when granted, its id token (EXTRA_ID_TOKEN).
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object Identity {
    @JvmStatic
    fun getSignInClient(activity: Activity) = SignInClient(activity)
}

class GetSignInIntentRequest private constructor(val serverClientId: String, val nonce: String?) {

    class Builder {
        private var serverClientId = ""
        private var nonce: String? = null

        fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun setNonce(nonce: String?) = apply { this.nonce = nonce }

        fun build() = GetSignInIntentRequest(serverClientId, nonce)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class SignInCredential(val id: String, val googleIdToken: String?)

class SignInClient(private val activity: Activity) {

    fun getSignInIntent(request: GetSignInIntentRequest): Task<PendingIntent> {
        if (request.serverClientId.isEmpty()) {
            return Task.forException(ApiException(DEVELOPER_ERROR, "serverClientId is empty"))
        }
        val intent = Intent(ACTION_SIGN_IN)
            .putExtra(EXTRA_SERVER_CLIENT_ID, request.serverClientId)
            .putExtra(EXTRA_NONCE, request.nonce)
        // Play services hands back a pending intent for its own sign-in screen and completes the
        // task later; this builds the pending intent here, for an action of its own, and returns a
        // task already done.
        return Task.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE))
    }

    fun getSignInCredentialFromIntent(data: Intent?): SignInCredential {
        val id = data?.getStringExtra(EXTRA_ACCOUNT_ID)
            ?: throw ApiException(INTERNAL_ERROR, "The sign-in result has no credential")
        return SignInCredential(id, data.getStringExtra(EXTRA_ID_TOKEN))
    }

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN"
        const val EXTRA_SERVER_CLIENT_ID = "server_client_id"
        const val EXTRA_NONCE = "nonce"
        const val EXTRA_ACCOUNT_ID = "account_id"
        const val EXTRA_ID_TOKEN = "id_token"
        const val DEVELOPER_ERROR = 10
        const val INTERNAL_ERROR = 8
    }
}
