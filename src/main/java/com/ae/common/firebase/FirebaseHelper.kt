/*
 * Decides whether the current build uses push messaging and fetches the Firebase Cloud Messaging
 * registration token.
 */
package com.ae.common.firebase

import com.ae.portal.BuildConfig
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.scopes.ActivityScoped
import javax.inject.Inject

@ActivityScoped
class FirebaseHelper @Inject constructor() {

    private val list = listOf("wp1", "wp2", "wp3", "t18", "p03", "v03", "vi9", "ta2", "tb9","x05", "r16", "rb9", "t17", "rc0", "te1")

    /**
     * True only when BuildConfig.Product is one of the listed codes.
     */
    fun isNeedFcm() = list.contains(BuildConfig.Product)

    fun waitForCompleteSuccessfulToken(action: String.() -> Unit) {
        // The token is handed to action as its receiver only on success; a failed task is dropped
        // without any callback.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                action.invoke(token)
            }
        }
    }
    interface TokenCompleteListener {
        fun onComplete(token: String)
    }

}
