/*
 * Two shared OkHttp clients: a longer one for resource downloads and a short five-second one for
 * checksum checks. The three methods run the same-named package functions on the IO dispatcher
 * within the caller's scope and return Deferreds for the caller to await.
 */
package com.ae.portal.service

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient

object ResourceService {

    val resOkhttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val checkSumOkhttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** The checksum text that the last ec.cs request returned. */
    var latestCheckSum = ""

    fun isLocalCheckSumLatest(scope: CoroutineScope, url: String, localCheckSum: String) =
        scope.async(Dispatchers.IO) { com.ae.portal.service.isLocalCheckSumLatest(url, localCheckSum) }

    fun downLoadResAsync(scope: CoroutineScope, url: String, file: File, verifyExtension: String) =
        scope.async(Dispatchers.IO) { com.ae.portal.service.downLoadResAsync(url, verifyExtension, file) }

    fun extractZipAsync(scope: CoroutineScope, zipFile: File) =
        scope.async(Dispatchers.IO) { com.ae.portal.service.extractZipAsync(zipFile) }
}
