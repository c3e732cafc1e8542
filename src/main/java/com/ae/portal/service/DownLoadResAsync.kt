/*
 * Downloads a URL into the given file only when the URL's extension appears in verifyExtension,
 * and returns that file on success or null otherwise. The request skips the cache and runs on the
 * shared ResourceService.resOkhttp client. The body is copied in 16 KB chunks, and the copy throws
 * once the total time passes the timeout.
 */
package com.ae.portal.service

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream

import okhttp3.CacheControl
import okhttp3.Request

suspend fun downLoadResAsync(
    url: String,
    verifyExtension: String,
    file: File
): File? {
    // This takes everything after the first dot of the last path segment, so ".../pkg.tar.zip"
    // gives "tar.zip". A segment with no dot gives the whole segment.
    val extension = url.substringAfterLast("/").substringAfter(".")

    // This is a substring test, so "zip" passes when verifyExtension is "zip,json".
    if (verifyExtension.contains(extension)) {
        val request = Request.Builder()
            .get()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()

        // execute() blocks the calling thread even though the function suspends.
        val response = ResourceService.resOkhttp
            .newCall(request)
            .execute()

        response.use {
            if (response.isSuccessful && response.body != null) {
                response.body!!.byteStream().apply {
                    val input = BufferedInputStream(this)
                    val output = FileOutputStream(file)
                    val data = ByteArray(16 * 1024)
                    var count = 0
                    var lastSpeedMeasureTime = System.currentTimeMillis()
                    val startTime = System.currentTimeMillis()
                    val timeoutMillis = 30_000 // 设置下载超时时间，单位毫秒

                    output.use {
                        while (read(data).also { count = it } > 0) {
                            output.write(data, 0, count)

                            val currentTime = System.currentTimeMillis()
                            val elapsedTime = currentTime - lastSpeedMeasureTime

                            // 每隔200毫秒重置计时起点
                            if (elapsedTime >= 200) {
                                lastSpeedMeasureTime = System.currentTimeMillis()
                            }

                            // 判断是否已经超过超时时间
                            val elapsedDownloadTime = (currentTime - startTime) / 1_000
                            // Whole seconds are compared, so 30,999 ms gives 30, which is not
                            // greater than 30. The throw first happens at 31,000 ms or more. The
                            // check runs only after a chunk arrives, so a read that stalls is not
                            // cut short.
                            if (elapsedDownloadTime > timeoutMillis / 1_000) {
                                // 下载超时
                                throw Exception("Download Timeout")
                            }
                        }


                        output.flush()
                    }
                    close()
                    input.close()
                }
                return file
            }
        }
    }
    // This is reached when the extension is rejected, the response is not successful, or the body
    // is null.
    return null
}
