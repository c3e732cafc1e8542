// Stand-in for Fast Android Networking's entry point (not served by a registry here): the app only
// initialises it; its requests go through OkHttp.
package com.androidnetworking

import android.content.Context
import okhttp3.OkHttpClient

object AndroidNetworking {

    var client: OkHttpClient? = null
        private set

    @JvmStatic
    fun initialize(context: Context) {
        client = OkHttpClient()
    }
}
