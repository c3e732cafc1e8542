/*
 * Checks AeApplication state against a PortalStandInServer that each test starts, points the app
 * at, and closes afterwards. The tests cover preference round trips and the start-up services: the
 * Volley queue, the networking client, analytics and the Adjust lifecycle logging. They also cover
 * JSON DNS lookups whose answers come from routes set on that server.
 */
package com.ae.portal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.ILogger
import com.ae.portal.service.DNSService
import com.ae.stubs.PortalStandInServer
import com.ae.stubs.PortalStandInServer.Companion.idleUntil
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.androidnetworking.AndroidNetworking
import com.zing.zalo.zalosdk.oauth.ZaloSDKApplication
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {

    private lateinit var server: PortalStandInServer
    /**
     * A getter, so each use reads the current application object.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AeApplication

    @Before
    fun setUp() {
        // serveSample loads the default routes, and pointApp ties the app to this server before
        // any test body runs.
        server = PortalStandInServer().start().serveSample()
        server.pointApp(app)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun prefsRoundTrip() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Pairs each setter with its getter, so the same checks run for the agent id and the
        // uagent id.
        for ((set, get) in listOf(app::setAgentId to app::getAgentId, app::setUAgentId to app::getUAgentId)) {
            // Setting an id must clear the clipboard, so the text placed here has to be gone
            // afterwards.
            clipboard.setPrimaryClip(ClipData.newPlainText("", "copied agent"))
            set("agent-7")
            assertEquals("agent-7", get())
            assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        }

        app.setCheckSum("app.js", "sum-1")
        app.setCheckSumNew("sum-ec")
        assertEquals("sum-1", app.getCheckSum("app.js"))
        // checkSum merges the per-file sums with the setCheckSumNew value under ec.
        assertEquals(mapOf("app.js" to "sum-1", "ec" to "sum-ec"), app.checkSum)
        // A file with no stored length reads as zero.
        assertEquals(0, app.getContentLength("app.js"))
        app.setContentLength("app.js", 42)
        assertEquals(42, app.getContentLength("app.js"))
        assertTrue(app.isFirstOpen)
        app.setIsFirstOpen(false)
        assertFalse(app.isFirstOpen)

        app.setPlayerId("player-1")
        app.setToken("token-1")
        // Writes the token straight into the ae preferences, so the test shows onCreate reloads it
        // from storage instead of keeping the setter's value.
        app.getSharedPreferences("ae", 0).edit().putString("token", "token-2").commit()
        app.onCreate() // a new start reads them back
        assertEquals("player-1", app.playerId)
        assertEquals("token-2", app.token)
    }

    @Test
    fun startUpServicesRun() {
        var response: NetworkResponse? = null
        // The route answers with 201, a custom header and a body, so the test can check that the
        // queue passes all three through.
        server.route("www.portal-a.test", "/api") {
            MockResponse().setResponseCode(201).setHeader("X-Answer", "42").setBody("created")
        }
        // getBody is overridden to send a form body, and parseNetworkResponse to capture the raw
        // response while keeping normal parsing.
        val request = object : StringRequest(Request.Method.POST, server.url("www.portal-a.test", "/api"), {}, {}) {
            override fun getBody() = "a=1".toByteArray()
            override fun parseNetworkResponse(networkResponse: NetworkResponse) =
                super.parseNetworkResponse(networkResponse).also { response = networkResponse }
        }
        app.requestQueue.add(request)
        // idleUntil waits until the lambda yields a response.
        idleUntil { response }
        assertEquals(201, response!!.statusCode)
        assertEquals("42", response!!.headers!!["X-Answer"])
        assertEquals("created", String(response!!.data))
        val recorded = server.requests.last()
        assertEquals("a=1", recorded.body.readUtf8())
        // The okhttp User-Agent shows the queue sends through OkHttp.
        assertTrue(recorded.getHeader("User-Agent")!!.startsWith("okhttp"))

        assertNotNull(AndroidNetworking.client)
        assertTrue(Utils.isClass("com.umeng.commonsdk.UMConfigure")) // Umeng starts
        assertEquals("", cn.jpush.android.api.JPushInterface.getRegistrationID(app)) // JPush is off for vl6
        assertNull(ZaloSDKApplication.application) // so is Zalo

        val logged = mutableListOf<String>()
        // A dynamic proxy replaces Adjust's logger; calls with a format string and an argument
        // array are formatted and kept, and all other calls are ignored.
        AdjustFactory.setLogger(Proxy.newProxyInstance(ILogger::class.java.classLoader, arrayOf(ILogger::class.java)) { _, _, args ->
            if (args != null && args.size == 2 && args[0] is String) {
                logged.add(String.format(args[0] as String, *(args[1] as Array<*>)))
            }
            null
        } as ILogger)
        // setup followed by pause drives the activity through resume and pause, and Adjust logs
        // both.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        assertTrue(logged.toString(), logged.any { it.contains("onResume") })
        assertTrue(logged.toString(), logged.any { it.contains("onPause") })
    }

    @Test
    fun dnsLookups() {
        // The answer holds two A records, so the single-IP lookup and the list lookup can be told
        // apart.
        server.route("dns.test", "/dns-query") {
            PortalStandInServer.json(
                """{"Status": 0, "TC": false, "RD": true, "RA": true, "AD": false, "CD": false,
                "Question": [{"name": "www.portal-b.test", "type": 1}],
                "Answer": [{"name": "www.portal-b.test", "type": 1, "TTL": 60, "data": "203.0.113.7"},
                           {"name": "www.portal-b.test", "type": 1, "TTL": 60, "data": "203.0.113.8"}]}"""
            )
        }
        runBlocking {
            // The single lookup takes the first answer, while the list lookup takes every answer
            // in order.
            assertEquals("203.0.113.7", DNSService.changeIpByCloudFlareAsync(this, "https://www.portal-b.test").await())
            assertEquals(listOf("203.0.113.7", "203.0.113.8"), DNSService.getIpListByCloudFlareAsync(this, "https://www.portal-b.test").await())
        }
        val asked = server.requests.last()
        // The query sends the URL's host as name, with the JSON DNS accept header.
        assertEquals("www.portal-b.test", asked.requestUrl!!.queryParameter("name"))
        assertEquals("application/dns-json", asked.getHeader("accept"))

        // Both a server error and a status 3 reply with no Answer section give an empty result
        // from each lookup.
        for (reply in listOf(MockResponse().setResponseCode(500), PortalStandInServer.json("""{"Status": 3, "Question": [{"name": "www.portal-b.test", "type": 1}]}"""))) {
            server.route("dns.test", "/dns-query") { reply }
            runBlocking {
                assertEquals("", DNSService.changeIpByCloudFlareAsync(this, "https://www.portal-b.test").await())
                assertEquals(emptyList<String>(), DNSService.getIpListByCloudFlareAsync(this, "https://www.portal-b.test").await())
            }
        }

        // The local lookup resolves the sample host to loopback and gives nothing for an unknown
        // host.
        assertEquals("127.0.0.1", DNSService.getLocalAccessIP("https://www.portal-b.test"))
        assertEquals("", DNSService.getLocalAccessIP("https://nowhere.test"))
    }
}
