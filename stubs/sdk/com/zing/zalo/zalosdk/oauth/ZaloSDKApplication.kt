// Stand-in for the Zalo SDK's application wrapper (not served by a registry here).
package com.zing.zalo.zalosdk.oauth

import android.app.Application

object ZaloSDKApplication {

    var application: Application? = null
        private set

    @JvmStatic
    fun wrap(application: Application) {
        this.application = application
    }
}
