/*
 * Builds a Retrofit implementation of a service interface over a given OkHttp client, decoding
 * bodies with Gson; each call builds a new Retrofit instance.
 */
package com.ae.portal.utils

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HttpUtil {

    fun <T> createAPIService(okHttpClient: OkHttpClient, baseUrl: String, service: Class<T>): T =
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
}
