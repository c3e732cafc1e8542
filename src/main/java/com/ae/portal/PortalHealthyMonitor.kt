/*
 * Repeatedly fetches the set URL on an IO coroutine and turns the status code into a PortalType
 * through portalType. Only Healthy counts as HEALTHY. The result is posted to the main thread.
 * start must follow setUrl, and it replaces any running check loop.
 */
package com.ae.portal

import android.os.Handler
import android.os.Looper
import com.ae.portal.widget.launchPeriodicAsync
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the portal URL every periodMillis between start and stop, and tells the listener, on the
 * main thread, whether the site is healthy.
 */
class PortalHealthyMonitor(private val periodMillis: Long = 60_000L) {

    enum class SiteStatus { HEALTHY, UNHEALTHY }

    enum class PortalType { Healthy, LoadFailed, Maintain, IPRestrict }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Redirects are not followed, so a 3xx response is classified as LoadFailed rather than as its
     * target's status.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private var listener: ((SiteStatus) -> Unit)? = null
    private var job: Deferred<Unit>? = null

    /**
     * Volatile because setUrl runs on the caller's thread while check reads url on an IO thread.
     */
    @Volatile
    private var url = ""

    fun setListener(listener: (SiteStatus) -> Unit) {
        this.listener = listener
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun start() {
        // Cancels the previous loop so that only one runs at a time.
        stop()
        job = scope.launchPeriodicAsync(periodMillis, periodMillis) { check() }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun check() {
        // Any exception during the call, such as a timeout or a bad URL, counts as LoadFailed. use
        // closes the response.
        val type = try {
            client.newCall(Request.Builder().get().url(url).build()).execute().use { portalType(it.code) }
        } catch (e: Exception) {
            PortalType.LoadFailed
        }
        val status = if (type == PortalType.Healthy) SiteStatus.HEALTHY else SiteStatus.UNHEALTHY
        // The listener is read on the main thread when the post runs, so the latest listener gets
        // the status.
        mainHandler.post { listener?.invoke(status) }
    }

    companion object {
        /**
         * Examples: 204 is Healthy, 302 and 404 are LoadFailed, 561 is IPRestrict, 503 is
         * Maintain, and codes outside 100..600, such as 0 or 700, are Healthy.
         */
        fun portalType(code: Int): PortalType =
            when (code) {
                in 100..299 -> PortalHealthyMonitor.PortalType.Healthy
                in 300..400 -> PortalHealthyMonitor.PortalType.LoadFailed
                in 401..499 -> PortalHealthyMonitor.PortalType.LoadFailed
                in 500..600 -> {
                    when (code) {
                        550 -> PortalHealthyMonitor.PortalType.Maintain
                        560, 561, 562, 563 -> PortalHealthyMonitor.PortalType.IPRestrict
                        else -> PortalHealthyMonitor.PortalType.Maintain
                    }
                }
                else -> PortalHealthyMonitor.PortalType.Healthy
            }
    }
}
