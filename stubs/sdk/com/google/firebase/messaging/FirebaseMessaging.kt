// Stand-in for Firebase Cloud Messaging (needs Google Play services, which these machines lack):
// the token task fails until Firebase.initialize has run, then gives this install's token.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseMessaging private constructor() {

    var isAutoInitEnabled = false

    val token: Task<String>
        get() {
            val context = Firebase.context
                ?: return Task.forException(IllegalStateException("Default FirebaseApp is not initialized"))
            val prefs = context.getSharedPreferences("fcm", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Task.forResult(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
