/*
 * Drives the app's landing flow under Robolectric against a local HTTP server that answers for
 * several fake hostnames, and checks which activity or failure dialog each server reply leads to.
 * setUp resets the shared AppRepo state, starts the server with its sample routes and points the
 * app at it. Each test then replaces single routes before it runs the flow. runLanding and
 * refreshResources poll with idleUntil until the asynchronous flow yields a value, so the
 * assertions run only after the flow has settled.
 */
package com.ae.portal

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ae.portal.datamodel.FlowStatusType
import com.ae.portal.repo.AppRepo
import com.ae.portal.service.ResourceService
import com.ae.portal.view.LandingActivity
import com.ae.portal.viewmodel.LandingViewModel
import com.ae.stubs.PortalStandInServer
import com.ae.stubs.PortalStandInServer.Companion.idleUntil
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LandingFlowTest {

    private lateinit var server: PortalStandInServer
    /**
     * Read on each access, so it always returns the application Robolectric created for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AeApplication

    @Before
    fun setUp() {
        // AppRepo is a Kotlin object whose state survives between tests, so a domain or dispatch
        // list left by an earlier test would otherwise leak into this one.
        AppRepo.domainUrl = ""
        AppRepo.dispatchDomainList.clear()
        AppRepo.useECResource = false
        server = PortalStandInServer().start().serveSample()
        server.pointApp(app)
    }

    @After
    fun tearDown() = server.close()

    /** Runs the landing flow: the started activity's class name, or the failure dialog's text. */
    private fun runLanding(): String {
        // Clears the previous dialog so that a dialog left by an earlier run in the same test
        // isn't taken as this run's result.
        ShadowDialog.reset()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Polls until a started activity or an alert message appears; the activity is checked
        // first, so a run that does both reports the activity's class name.
        return idleUntil {
            shadowOf(landing).nextStartedActivity?.component?.className
                ?: (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
        }
    }

    /**
     * Each call edits a fresh copy of the sample appH5.json served from config-b.test, so earlier
     * edits don't carry over to later ones.
     */
    private fun config(edit: String.() -> String) =
        server.route("config-b.test", "/vl6prod/appH5.json") { PortalStandInServer.json(server.sample("appH5.json").edit()) }

    /**
     * An empty domain list leaves the flow nothing to time, so it keeps the domain from the
     * config.
     */
    private fun noDispatchDomains() =
        server.route("domains.test", "/vl6prod.json") { PortalStandInServer.json("""{"url_list": [], "api_list": [], "proxy_list": []}""") }

    @Test
    fun landingOpensMainActivityOnTheFastestDomain() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val next = idleUntil { shadowOf(landing).nextStartedActivity }

        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // With the sample routes, the test expects portal-a to be chosen from the dispatch list
        // and stored, without a path, as AppRepo.domainUrl.
        assertEquals(server.url("www.portal-a.test", ""), AppRepo.domainUrl)
        // Both config hosts are asked, a first and then b; the port is cut from the Host header so
        // only host names are compared.
        assertEquals(listOf("config-a.test", "config-b.test"),
            server.requests.filter { it.path!!.endsWith("appH5.json") }.map { it.getHeader("Host")!!.substringBefore(':') })
        // Building MainActivity from the captured intent checks that its WebView first loads the
        // chosen domain.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(AppRepo.domainUrl, shadowOf(main.binding.webview).lastLoadedUrl)
    }

    @Test
    fun configFailsOverARefusedHostAndTellsWhenNoHostIsLeft() {
        // With the first config host and the base URL pointing at an unresolvable host, landing is
        // still expected to reach MainActivity through the other host.
        app.configUrlProvider.get().apply {
            urlList[0] = server.url("config-x.test") // not in stubs/hosts: the lookup fails
            baseUrl = server.url("config-x.test", "/vl6prod/")
        }
        assertEquals(MainActivity::class.java.name, runLanding())

        // config-b now fails too, with a 500, so no config host works and the flow ends in a
        // network error dialog.
        server.route("config-b.test", "/vl6prod/appH5.json") { MockResponse().setResponseCode(500) }
        app.configUrlProvider.get().baseUrl = server.url("config-x.test", "/vl6prod/")
        assertTrue(runLanding().startsWith("Network error"))
    }

    @Test
    fun anEmptyOrFailedDomainListKeepsTheConfigDomain() {
        noDispatchDomains()
        assertEquals(MainActivity::class.java.name, runLanding())
        assertEquals(server.url("www.portal-c.test", ""), AppRepo.domainUrl)

        // Cleared so that the second run has to pick the domain again instead of keeping the first
        // run's result.
        AppRepo.domainUrl = ""
        // A 404 on the domain list is handled like an empty list: the config domain portal-c is
        // kept.
        server.route("domains.test", "/vl6prod.json") { MockResponse().setResponseCode(404) }
        assertEquals(MainActivity::class.java.name, runLanding())
        assertEquals(server.url("www.portal-c.test", ""), AppRepo.domainUrl)
    }

    @Test
    fun versionOutcomes() {
        // A min of 1.0.80 is above the app's 1.0.79, so landing stops at a dialog whose text
        // mentions an update.
        config { replace("\"min\": \"1.0.0\"", "\"min\": \"1.0.80\"") }
        assertTrue(runLanding().contains("update"))

        // The edit starts again from the sample, so min is back at 1.0.0 and only version rises to
        // 1.1.0: landing goes on to MainActivity and a toast announces the new version.
        config { replace("\"version\": \"1.0.79\"", "\"version\": \"1.1.0\"") }
        assertEquals(MainActivity::class.java.name, runLanding())
        assertEquals("A new version of the app is available.", ShadowToast.getTextOfLatestToast())

        noDispatchDomains()
        // Without dispatch domains the flow needs the config's domain key; renaming it to home
        // leaves the config unreadable.
        config { replace("\"domain\"", "\"home\"") }
        assertTrue(runLanding().startsWith("The app config could not be read"))
    }

    @Test
    fun siteStatusesAreTold() {
        noDispatchDomains()
        // Each status of the site root must lead to a dialog containing its word: 550 maintenance,
        // 561 region, while both a 302 and a 404 count as failed to load. The code is passed as
        // the assertion message, so a failure names its case.
        for ((code, told) in listOf(550 to "maintenance", 561 to "region", 302 to "failed to load", 404 to "failed to load")) {
            server.route("www.portal-c.test", "/") { MockResponse().setResponseCode(code) }
            assertTrue("$code", runLanding().contains(told))
        }
    }

    /**
     * The domain is set first because the zip and checksum are fetched from it; the async result
     * is then polled until it completes.
     */
    private fun refreshResources(storedCheckSum: String): FlowStatusType {
        AppRepo.domainUrl = server.url("www.portal-a.test", "")
        val viewModel = app.viewModelFactory.create(LandingViewModel::class.java)
        val result = viewModel.resourceDownloadAsync(storedCheckSum)
        return idleUntil { if (result.isCompleted) result.getCompleted() else null }
    }

    @Test
    fun staticResourcesAreRefreshedOnlyWhenTheChecksumChanges() {
        // Passing the checksum the server already reports marks the stored copy as current: no
        // /ec.zip request is made, yet local resources are still switched on.
        val checksum = PortalStandInServer.checksum(PortalStandInServer.sampleZip())
        assertEquals(FlowStatusType.ResDownloadDone, refreshResources(checksum))
        assertTrue(AppRepo.useECResource)
        assertFalse(server.requests.any { it.path == "/ec.zip" })

        // The new zip carries an entry named ../evil.txt; the later asserts check that it is
        // neither written outside filesDir nor listed as a document.
        val zip = PortalStandInServer.sampleZip("../evil.txt" to "outside")
        server.route("www.portal-a.test", "/ec.zip") { MockResponse().setBody(Buffer().write(zip)) }
        server.route("www.portal-a.test", "/ec.cs") { MockResponse().setBody("new-sum") }
        // Turned off so that the next assert proves the download switched it on again.
        AppRepo.useECResource = false
        assertEquals(FlowStatusType.ResDownloadDone, refreshResources(checksum))
        assertTrue(AppRepo.useECResource)
        assertEquals("new-sum", app.checkSumNew)
        assertEquals("h1 { color: #0d47a1; }", StaticResourceHelper.getDocumentFile("static/app.css").readText())
        assertTrue("static/app.js" in StaticResourceHelper.documents)
        assertFalse(File(app.filesDir, "evil.txt").exists())
        assertFalse(StaticResourceHelper.documents.any { it.contains("evil") })

        // A 404 and a connection dropped mid-body must both end in ResDownloadError and leave
        // local resources off; old-sum differs from the server's sum, so a download is attempted
        // each time.
        for (reply in listOf(MockResponse().setResponseCode(404), MockResponse().setBody(Buffer().write(zip)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))) {
            server.route("www.portal-a.test", "/ec.zip") { reply }
            assertEquals(FlowStatusType.ResDownloadError, refreshResources("old-sum"))
            assertFalse(AppRepo.useECResource)
        }
        assertEquals("new-sum", ResourceService.latestCheckSum)
    }
}
