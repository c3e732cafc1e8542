package com.ae.portal

import com.ae.portal.repo.AppRepo
import com.ae.portal.view.LandingActivity
import com.ae.stubs.PortalStandInServer
import com.ae.stubs.PortalStandInServer.Companion.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingFlowTest {

    private lateinit var server: PortalStandInServer

    @Before
    fun setUp() {
        server = PortalStandInServer().start().serveSample()
        server.pointApp(RuntimeEnvironment.getApplication() as AeApplication)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun landingOpensMainActivityOnTheFastestDomain() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val next = idleUntil { shadowOf(landing).nextStartedActivity }

        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(server.url("www.portal-a.test", ""), AppRepo.domainUrl)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(AppRepo.domainUrl, shadowOf(main.binding.webview).lastLoadedUrl)
    }
}
