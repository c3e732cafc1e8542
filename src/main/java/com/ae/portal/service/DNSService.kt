package com.ae.portal.service

import android.content.Context
import com.ae.portal.remote.DNSAPIService
import com.ae.portal.repo.AppRepo
import com.ae.portal.repo.DNSServiceRepo
import com.ae.portal.repo.Result
import com.ae.portal.utils.HttpUtil
import com.ae.portal.widget.await
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

object DNSService {

    /** The DNS-over-HTTPS server; the system property ae.doh.url points it elsewhere. */
    var dohUrl: String = System.getProperty("ae.doh.url") ?: "https://1.1.1.1/"

    /**
     * All three timeouts are 3 seconds, so a stalled server ends the lookup quickly;
     * getUserLocalInfo uses this same client.
     */
    val dnsOkhttp = OkHttpClient().newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()

    // Prints the text in pieces of 2000 characters, at most 100 pieces.
    private fun printChunks(body: String) {
        val maxLogLength = 2000
        val length = body.length
        var start = 0
        var end = maxLogLength
        // With 100 pieces the output is capped at 200,000 characters; for example, a length of
        // 4500 prints 0–2000, then 2000–4000, then 4000–4500.
        for (i in 0 until 100) {
            if (length > end) {
                println("[okhttp]:" + body.substring(start, end))
                start = end
                end += maxLogLength
            } else {
                println("[okhttp]:" + body.substring(start, length))
                break
            }
        }
    }

    /**
     * The Host value always comes from AppRepo.domainUrl.
     */
    private fun getHostHeaders(hostUrl: String = "") = hashMapOf("Host" to AppRepo.domainUrl)

    suspend fun changeIpByCloudFlareAsync(scope: CoroutineScope, domain: String) = scope.async(Dispatchers.Default) {

        // The service is rebuilt on each call, so a later change to dohUrl applies to the next
        // lookup.
        val apiService = HttpUtil.createAPIService(DNSService.dnsOkhttp, dohUrl, DNSAPIService::class.java)
        val repo = DNSServiceRepo(apiService)
        val name: String = domain.removePrefix("https://")
        val result = repo.getCloudFlareDNSResult(name)
        // Yields the first answer's data; no answer, a network error or Loading gives an empty string.
        if(result is Result.Success) {
            (result.data.Answer?.firstOrNull()?.data ?: "")
        } else if(result is Result.NetworkError) {
            ""
        } else {
            ""
        }
    }

    suspend fun getIpListByCloudFlareAsync(scope: CoroutineScope, domain: String) = scope.async(Dispatchers.Default) {
        val apiService = HttpUtil.createAPIService(DNSService.dnsOkhttp, dohUrl, DNSAPIService::class.java)
        val repo = DNSServiceRepo(apiService)
        val name: String = domain.removePrefix("https://")
        val result = repo.getCloudFlareDNSResult(name)
        if(result is Result.Success) {
            // A null Answer gives an empty list; otherwise each answer's data is kept in response
            // order.
            result.data.Answer.orEmpty().map { ansData ->
                ansData.data
            }.toList()
        } else if(result is Result.NetworkError) {
            listOf()
        } else {
            listOf()
        }
    }

    fun getLocalAccessIP(domain: String): String {
        return try {
            val url = domain.removePrefix("https://")
            // This uses the system resolver rather than DoH, and any exception, such as an unknown
            // host, yields an empty string.
            InetAddress.getByName(url).hostAddress
        } catch (ex: Exception) {
            ""
        }
    }

    suspend fun getUserLocalInfo(scope: CoroutineScope,context: Context) = scope.async(Dispatchers.IO) {
        val request =
            Request.Builder()
                .url("http://ip-api.com/json/")
                .build()
        val call = dnsOkhttp.newCall(request)
        val response = call.await()
        // The body is closed unread, so the Deferred completes with Unit.
        response.close()
    }
}
