/*
 * Runs the app's startup checks. It fetches the app config JSON through a client that moves to the
 * next host when a request fails, and compares that config's version fields with the installed
 * version. It also loads a list of dispatch domains and picks the fastest one by timing a request
 * to each. Finally, it downloads and unzips a resource archive when the remote checksum differs
 * from the local one. initDomainHostAsync writes AppRepo.domainUrl, which resourceDownloadAsync
 * later reads, and its AutoLineType result is the second argument to checkJsonAndVersion. errorMsg
 * holds the latest failure from several steps.
 */
package com.ae.portal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ae.network.urlprovider.BaseUrlProvider
import com.ae.network.urlprovider.ConfigUrlProvider
import com.ae.network.urlprovider.DwjtUrlProvider
import com.ae.portal.AeApplication
import com.ae.portal.BuildConfig
import com.ae.portal.PortalHealthyMonitor
import com.ae.portal.StaticResourceHelper
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.datamodel.AutoLineType
import com.ae.portal.datamodel.FlowStatusType
import com.ae.portal.remote.AppConfigService
import com.ae.portal.repo.AppRepo
import com.ae.portal.repo.InfraDomainsRepo
import com.ae.portal.repo.Result
import com.ae.portal.service.ResourceService
import com.ae.portal.utils.HttpUtil
import com.ae.portal.widget.await
import com.ae.portal.widget.debugLog
import com.androidnetworking.interceptors.HttpLoggingInterceptor
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

@HiltViewModel
class LandingViewModel @Inject constructor(
    private val configUrlProvider: ConfigUrlProvider,
    private val dwjtUrlProvider: DwjtUrlProvider,
) : ViewModel(
) {

    /**
     * Written by the config fetch, the JSON check and the resource download whenever they fail;
     * nothing resets it on success, so it may describe an earlier step.
     */
    var errorMsg = ""

    // check site is healthy or not
    var checkSiteHttpCode = -1

    /**
     * Checks "min" before "version", so a forced update takes priority. For example, with min
     * "2.1" and installed "2.0.5", the first parts match (2 == 2) and then 1 − 0 > 0, so the
     * result is ForceUpdate. processJson gets true only for CompleteInfraTask. A missing "android"
     * key, a false from processJson, or any exception gives JsonFailed.
     */
    fun checkJsonAndVersion(configJsonObject: JsonObject, infraType: AutoLineType): FlowStatusType {
        try {
            return if (AppRepo.processJson(
                    configJsonObject,
                    infraType == AutoLineType.CompleteInfraTask
                ) && configJsonObject.has("android")
            ) {
                // If "android" is not a JSON object, or "min" or "version" is not a string or
                // holds a part that is not a number, the call throws and falls through to
                // JsonFailed.
                val androidObj = configJsonObject["android"].asJsonObject
                if (androidObj.has("min")) {
                    val minVersion = androidObj["min"].asString
                    if (compareVersion(minVersion, version) > 0) {
                        return FlowStatusType.ForceUpdate
                    }
                }
                if (androidObj.has("version")) {
                    val newVersion = androidObj["version"].asString
                    if (compareVersion(newVersion, version) > 0) {
                        return FlowStatusType.UpdateAvailable
                    }
                }
                FlowStatusType.Updated
            } else {
                FlowStatusType.JsonFailed
            }
        } catch (e: Exception) {
            errorMsg = e.message ?: ""
            debugLog("[Step3]$errorMsg")
        }
        return FlowStatusType.JsonFailed
    }

    /**
     * The Deferred yields ResDownloadDone when the local checksum is current or a fresh zip was
     * downloaded and extracted without error, and ResDownloadError otherwise. Every outcome also
     * sets AppRepo.useECResource.
     */
    fun resourceDownloadAsync(
        currentCheckSum: String,
    ): Deferred<FlowStatusType> {

        return viewModelScope.async {
            var flowType: FlowStatusType = FlowStatusType.ResDownloadError
            try {
                delay(100)
                val zipFileName = "ec.zip"
                val res = URL(AppRepo.domainUrl)
                val currentCheckURL = URL(res, "ec.cs").toString()
                val downloadURL = URL(res, zipFileName).toString()
                val isCheckSumTheLatest = ResourceService.isLocalCheckSumLatest(
                    viewModelScope, currentCheckURL, currentCheckSum
                )
                if (isCheckSumTheLatest.await()) {
                    AppRepo.useECResource = true
                    flowType = FlowStatusType.ResDownloadDone
                } else {
                    val downloadFile = StaticResourceHelper.getDocumentFile(zipFileName)
                    val file = ResourceService.downLoadResAsync(
                        viewModelScope, downloadURL, downloadFile, "zip"
                    ).await()
                    if (file == null) {
                        AppRepo.useECResource = false
                        flowType = FlowStatusType.ResDownloadError
                    } else {
                        val message = ResourceService.extractZipAsync(
                            viewModelScope, file
                        ).await()
                        // An empty message means extraction succeeded. Only then is the stored
                        // checksum moved to ResourceService.latestCheckSum, so a failed download
                        // or unzip keeps the old checksum.
                        if (message == "") {
                            AeApplication.instance().setCheckSumNew(ResourceService.latestCheckSum)
                            AppRepo.useECResource = true
                            flowType =
                                FlowStatusType.ResDownloadDone
                        } else {
                            AppRepo.useECResource = false
                            flowType = FlowStatusType.ResDownloadError
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a malformed domainUrl, turns the EC resource off and
                // returns the error status straight away.
                AppRepo.useECResource = false
                errorMsg = e.message ?: ""
                debugLog("[Step4]$errorMsg")
                return@async FlowStatusType.ResDownloadError
            }
            flowType
        }
    }

    /**
     * Redirects are not followed, so 3xx codes reach PortalType mapping as they are, and the raw
     * code stays in checkSiteHttpCode. OkHttp rejects the empty default as a URL, and that failure
     * surfaces when the Deferred is awaited.
     */
    suspend fun checkSiteStatus(domain: String = ""): Deferred<PortalHealthyMonitor.PortalType> {
        return viewModelScope.async(Dispatchers.Default) {
            val request = Request.Builder()
                .get()
                .url(domain)
                .build()
            val client: OkHttpClient = OkHttpClient.Builder().followRedirects(false).build()
            val response = client.newCall(request).await()
            checkSiteHttpCode = response.code
            response.close()
            PortalHealthyMonitor.portalType(response.code)
        }
    }

    fun initDomainHostAsync(jsonName: String = "") = viewModelScope.async(Dispatchers.Default) {
        try {
            val name = if (jsonName.isEmpty()) dwjtJsonName else jsonName
            when (val result = infraDomainsRepo.getDomainList(name)) {
                is InfraDomainsRepo.Result.Success -> {
                    val domains =
                        result.domainsInfo.urlList.map { "www.$it" }
                    // An empty list returns early and leaves all AppRepo state untouched.
                    if (domains.isEmpty()) return@async AutoLineType.NotUseInfra
                    // The first domain and the full dispatch list are stored before any timing, so
                    // they stay updated even when no domain answers.
                    AppRepo.setFirstDispatchDomain(domains.first())
                    AppRepo.dispatchDomainList.clear()
                    AppRepo.dispatchDomainList.addAll(domains)
                    val fastestDomain = getFastestDomain(
                        domains,
                        "${AppRepo.checkUrlPath}${System.currentTimeMillis()}"
                    )
                    return@async if (fastestDomain.isNotEmpty()) {
                        AppRepo.setInfraFastestDomain(fastestDomain)
                        AppRepo.domainUrl = fastestDomain
                        AppRepo.setUseInfraDispatchDomain(true)
                        AutoLineType.CompleteInfraTask
                    } else AutoLineType.NotUseInfra
                }
                else -> return@async AutoLineType.NotUseInfra
            }
        } catch (e: Exception) {
            debugLog("[Step2]${e.message ?: ""}")
            return@async AutoLineType.NotUseInfra
        }
    }

    fun getHost(url: String): String {
        return URL(url).host
    }

    /**
     * Failed probes (−1) are dropped and the lowest time wins; on a tie, minByOrNull keeps the
     * earlier entry. Times [120, −1, 80] pick the third URL. An empty list, or one where every
     * probe failed, gives "".
     */
    suspend fun getFastestDomain(urlList: List<String>, jsonFileName: String = ""): String {
        return getAutoLinesInfo(urlList, jsonFileName).filter { it.speed > -1 }.minByOrNull { it.speed }?.url ?: ""
    }

    suspend fun getAutoLinesInfo(urlList: List<String>, jsonFileName: String = ""): List<AutoLineData> {
        val result = ArrayList<AutoLineData>()
        urlList.mapIndexed { index, lineValue ->
            val line = if (!lineValue.startsWith("https://")) "https://$lineValue" else lineValue
            AutoLineData(line, (index + 1).toString(), -1)
        }.run {
            result.addAll(this)
            // All probes are started inside map before awaitAll, so they run at once. awaitAll
            // keeps list order, so result i matches probe i.
            this.map { measureRespTime("${it.url}${jsonFileName}") }.awaitAll().forEachIndexed { i, r -> result[i].speed = r }
        }
        return result
    }

    /**
     * The first interceptor sends each request to the config provider's current host and fails
     * over to the next one. The logging interceptor is added after it and sits between it and the
     * network, so every retry is logged. The final body is read fully into a string and rebuilt
     * with the same content type.
     */
    private val configOkhttp: OkHttpClient =
        OkHttpClient()
            .newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                proceedInterceptorChain(chain, configUrlProvider).run {
                    val cacheResponse = body?.string() ?: ""
                    newBuilder()
                        .body(cacheResponse.toResponseBody(body!!.contentType()))
                        .build()
                }
            }.addInterceptor(getHttpLoggingInterceptor(HttpLoggingInterceptor.Level.BODY))
            .build()

    /**
     * Built the same way as configOkhttp, with 5-second timeouts and body buffering, but hosts are
     * switched through the dwjt provider.
     */
    private val dwjtOkhttp: OkHttpClient =
        OkHttpClient()
            .newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                proceedInterceptorChain(chain, dwjtUrlProvider).run {
                    val cacheResponse = body?.string() ?: ""
                    newBuilder()
                        .body(cacheResponse.toResponseBody(body!!.contentType()))
                        .build()
                }
            }
            .addInterceptor(getHttpLoggingInterceptor(HttpLoggingInterceptor.Level.BODY))
            .build()

    private val version: String
        get() = BuildConfig.VERSION_NAME

    /**
     * A flavor such as "abc_light" gives "abc.json".
     */
    private val dwjtJsonName: String
        get() = "${BuildConfig.FLAVOR_app.replace("_light","")}.json"

    // get app config json
    suspend fun getOnlyAppConfig(): Result<JsonObject> {
        return withContext(Dispatchers.IO) {
            try {
                // FORCE_NETWORK skips any cached copy. The interceptor may still change the host
                // of this URL.
                val url = "${configUrlProvider.baseUrl}appH5.json"
                val request = Request.Builder().get()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build()
                val call = configOkhttp.newCall(request)
                val response = call.await()
                if (response.isSuccessful && response.body != null) {
                    // A body that is not a JSON object throws and is reported as a NetworkError
                    // through the catch block.
                    Result.Success(JsonParser().parse(response.body!!.string()).asJsonObject)
                } else {
                    // An HTTP failure reads like "[404]:Not Found".
                    errorMsg = "[${response.code}]:${response.message}"
                    Result.NetworkError(errorMsg)
                }
            } catch (e: Exception) {
                debugLog("[Step1]${e.message ?: ""}")
                errorMsg = e.message ?: ""
                Result.NetworkError(errorMsg)
            }
        }
    }

    // compares the common leading parts numerically; extra trailing parts are ignored
    private fun compareVersion(version1: String, version2: String): Int {
        // "1.2.10" against "1.2.9" gives 10 − 9 = 1, and "1.2" against "1.2.0" gives 0. A part
        // that is not a number makes toInt throw.
        val vals1 = version1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val vals2 = version2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var idx = 0
        val minLength = Math.min(vals1.size, vals2.size)
        while (idx < minLength && vals1[idx].toInt() == vals2[idx].toInt()) {
            ++idx
        }
        return if (idx < minLength)
            vals1[idx].toInt() - vals2[idx].toInt()
        else
            0
    }

    /**
     * Lines go to standard output with a "LinNet" prefix. At level BODY, full request and response
     * bodies are printed.
     */
    private fun getHttpLoggingInterceptor(level: HttpLoggingInterceptor.Level): HttpLoggingInterceptor {
        return HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
            message -> println("LinNet  $message")
        }).apply {
            this.level = level
        }
    }

    /**
     * Lazy, so the service is built on first use with the dwjt base URL as it is then. Later
     * requests still get their host rewritten by the interceptor.
     */
    private val infraDomainsRepo : InfraDomainsRepo by lazy {
        InfraDomainsRepo(
            HttpUtil.createAPIService(
                okHttpClient = dwjtOkhttp, baseUrl = dwjtUrlProvider.baseUrl,
                service = AppConfigService::class.java
            )
        )
    }

    private fun proceedInterceptorChain(
        chain: Interceptor.Chain,
        urlProvider: BaseUrlProvider
    ): Response {
        return proceedRequest(chain, chain.request(), urlProvider)
    }

    /**
     * The request is pointed at the provider's current host. If the response is unsuccessful or
     * the call throws, and the provider has another host, it advances and calls itself again. For
     * example, a.com is rewritten to b.com, a 500 moves the provider to c.com, and the retry goes
     * to c.com. Once the hosts run out, the last response is returned or the last exception is
     * rethrown.
     */
    private fun proceedRequest(
        chain: Interceptor.Chain,
        request: Request,
        urlProvider: BaseUrlProvider
    ): Response {
        var nextReq = request
        val nextHost = getHost(urlProvider.baseUrl)
        if (nextHost != nextReq.url.host) {
            nextReq = nextReq
                .newBuilder()
                .url(nextReq.url.toString().replace(nextReq.url.host, nextHost))
                .build()
        }
        try {
            val response = chain.proceed(nextReq)
            if (!response.isSuccessful && urlProvider.hasNext()) {
                urlProvider.changeToNext()
                // The failed body is closed before the retry so its connection is released.
                response.body?.close()
                return proceedRequest(chain, nextReq, urlProvider)
            }
            return response
        } catch (e: Exception) {
            if (urlProvider.hasNext()) {
                urlProvider.changeToNext()
                return proceedRequest(chain, nextReq, urlProvider)
            }
            throw e
        }
    }

    /**
     * Gives the milliseconds from just before the call until await returns, or −1 for a non-2xx
     * code or any exception. Each probe builds its own client with 10-second timeouts.
     */
    private suspend fun measureRespTime(url: String) = viewModelScope.async(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .get()
                .url(url)
                .build()
            val client = OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()
            val call = client.newCall(request)
            val startTime = System.currentTimeMillis()
            val response = call.await()
            response.close()
            if (response.isSuccessful) {
                (System.currentTimeMillis() - startTime).toInt()
            } else -1
        } catch (e: Exception) {
            -1
        }
    }
}
