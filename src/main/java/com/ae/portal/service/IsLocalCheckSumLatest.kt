/*
 * Fetches checksum text from a URL without using the cache, stores it in
 * ResourceService.latestCheckSum, and returns true only when the text is non-empty and equals
 * localCheckSum. If the request fails, it returns false and leaves latestCheckSum unchanged.
 */
package com.ae.portal.service

import com.ae.portal.widget.await

import okhttp3.CacheControl
import okhttp3.Request
import okhttp3.Response

suspend fun isLocalCheckSumLatest(
    url: String,
    localCheckSum: String

): Boolean {
    val request: Request
    val response: Response

    try {
        request = Request.Builder()
            .get()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()

        response = ResourceService.checkSumOkhttp.newCall(request).await()
    } catch (e: Exception) {
        return false
    }
    try {
        // A null body becomes "", which is stored and yields false.
        val text = response.body?.string() ?: ""

        ResourceService.latestCheckSum = text
        return text.isNotEmpty() && text == localCheckSum
    } catch (e: Exception) {
        return false
    }

}
