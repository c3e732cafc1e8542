// Stand-in for Firebase Analytics (needs Google Play services, which these machines lack).
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {

    var isCollectionEnabled = false
        private set

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
