// Stand-in for Fast Android Networking's logging interceptor (not served by a registry here): it
// hands on to OkHttp's own logging-interceptor.
package com.androidnetworking.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class HttpLoggingInterceptor(logger: Logger) : Interceptor {

    fun interface Logger {
        fun log(message: String)
    }

    enum class Level { NONE, BASIC, HEADERS, BODY }

    private val delegate = okhttp3.logging.HttpLoggingInterceptor { logger.log(it) }

    var level: Level = Level.NONE
        set(value) {
            field = value
            delegate.level = okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(value.name)
        }

    override fun intercept(chain: Interceptor.Chain): Response = delegate.intercept(chain)
}
