// Stand-in for the LINE SDK's login API (not served by a registry here). The login intent starts
// the LINE login screen for the channel and scopes; its result carries the ID token when the
// openid scope was granted.
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import com.linecorp.linesdk.LineIdToken
import com.linecorp.linesdk.Scope

class LineAuthenticationParams private constructor(val scopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()

        fun scopes(scopes: List<Scope>) = apply { this.scopes = scopes }

        fun build() = LineAuthenticationParams(scopes)
    }
}

class LineLoginResult(val lineIdToken: LineIdToken?)

object LineLoginApi {
    const val ACTION_LOGIN = "com.linecorp.linesdk.LOGIN"
    const val EXTRA_CHANNEL_ID = "channel_id"
    const val EXTRA_SCOPES = "scopes"
    const val EXTRA_ID_TOKEN = "id_token"

    @JvmStatic
    fun getLoginIntent(context: Context, channelId: String, params: LineAuthenticationParams): Intent =
        Intent(ACTION_LOGIN)
            .putExtra(EXTRA_CHANNEL_ID, channelId)
            .putStringArrayListExtra(EXTRA_SCOPES, ArrayList(params.scopes.map { it.code }))

    @JvmStatic
    fun getLoginResultFromIntent(intent: Intent): LineLoginResult =
        LineLoginResult(intent.getStringExtra(EXTRA_ID_TOKEN)?.let { LineIdToken(it) })
}
