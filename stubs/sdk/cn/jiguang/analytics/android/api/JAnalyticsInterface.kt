// Stand-in for the JAnalytics SDK (not served by a registry here).
package cn.jiguang.analytics.android.api

import android.content.Context

object JAnalyticsInterface {

    var isInitialized = false
        private set

    @JvmStatic
    fun init(context: Context) {
        isInitialized = true
    }
}
