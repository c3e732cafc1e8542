/*
 * Exercises MainActivity's line picker, the AutoLineAdapter labels and PortalHealthyMonitor
 * against a local HTTP server. setUp points AppRepo at portal-a, gives it a menu with only
 * chooseline and a dispatch list of three hosts on the server's port, then builds MainActivity, so
 * every test starts with the activity running. press sends a real down/up pair on the floating
 * button with a wall-clock pause between them. awaitPicker waits for a showing dialog backed by
 * AutoLineAdapter, which tells the line picker apart from the plain menu dialog.
 */
package com.ae.portal

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.repo.AppRepo
import com.ae.portal.widget.AutoLineAdapter
import com.ae.stubs.PortalStandInServer
import com.ae.stubs.PortalStandInServer.Companion.idleUntil
import com.google.gson.JsonParser
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinePickerTest {

    private lateinit var server: PortalStandInServer
    private lateinit var main: MainActivity
    /**
     * Base URL of portal-a, with no path; it serves both as AppRepo.domainUrl and as the expected
     * reload target.
     */
    private val home get() = server.url("www.portal-a.test", "")

    @Before
    fun setUp() {
        server = PortalStandInServer().start().serveSample()
        AppRepo.domainUrl = home
        AppRepo.processJson(JsonParser.parseString("""{"functionMenu": [{"type": "chooseline"}]}""").asJsonObject, true)
        AppRepo.dispatchDomainList.clear()
        // Entries are host:port with no scheme; portal-x is listed too, yet the picker test
        // expects only two lines.
        AppRepo.dispatchDomainList.addAll(listOf("portal-a.test", "portal-b.test", "portal-x.test").map { "www.$it:${server.port}" })
        // Cleared so that no currency from another test gets appended to a loaded URL.
        PostInterceptJSInterface.currencyAtom.set("")
        (RuntimeEnvironment.getApplication() as AeApplication).setUAgentId("ua-1")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Both events carry the same time, so the hold length comes only from Thread.sleep;
     * press(5_100) blocks the test for over five seconds.
     */
    private fun press(holdMillis: Long) {
        ShadowDialog.reset()
        val now = SystemClock.uptimeMillis()
        main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        Thread.sleep(holdMillis) // the press is timed with the wall clock
        main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /**
     * Accepts only a showing dialog whose rows come from AutoLineAdapter, so the plain floating
     * menu doesn't end the wait.
     */
    private fun awaitPicker(): AlertDialog =
        idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing && it.listView.adapter is AutoLineAdapter } }

    private fun AlertDialog.lines() =
        (0 until listView.adapter.count).map { (listView.adapter.getView(it, null, listView) as TextView).text.toString() }

    @Test
    fun chooseLineTimesTheDomainsAndLoadsThePickedOne() {
        // A quick press opens the floating menu, whose first item is chooseline, the only entry
        // set in setUp.
        press(0)
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, 0, 0)
        val picker = awaitPicker()
        val lines = picker.lines()
        // Three dispatch hosts give two lines; the first, portal-a, is the current domain and is
        // labelled best current, and the second good.
        assertEquals(2, lines.size)
        assertTrue(lines[0], lines[0].startsWith("Line 1 (") && lines[0].endsWith("best current"))
        assertTrue(lines[1], lines[1].startsWith("Line 2 (") && lines[1].endsWith("good"))

        // The positive button shows a fresh picker, so the wait demands a different instance, and
        // the old one must be closed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val again = idleUntil { awaitPicker().takeIf { it !== picker } }
        assertFalse(picker.isShowing)
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(again.isShowing)

        PostInterceptJSInterface.currencyAtom.set("USD")
        press(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val third = idleUntil { awaitPicker().takeIf { it !== again } }
        third.listView.performItemClick(null, 1, 1)
        val lineB = server.url("www.portal-b.test", "")
        assertEquals("$lineB?switch_currency=USD", shadowOf(main.binding.webview).lastLoadedUrl)
        assertEquals(lineB, AppRepo.domainUrl)
        assertEquals(lineB, main.homeUrl)
    }

    @Test
    fun aFiveSecondPressOpensTheDebugPickerWhenShowInfoIsOn() {
        // With isShowInfo on, a press held over five seconds opens the picker directly; its title
        // carries the agent id from setUp, and each row ends with its raw host:port on a new line.
        AppRepo.isShowInfo = true
        press(5_100)
        val picker = awaitPicker()
        val title = ArrayList<android.view.View>()
        picker.window!!.decorView.findViewsWithText(title, "Agent: UlAgent:ua-1", android.view.View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, title.size)
        assertTrue(picker.lines()[0].endsWith("\nwww.portal-a.test:${server.port}"))

        // With isShowInfo off, the same long press must not open a picker; the latest dialog after
        // 200 ms is checked to be some other dialog.
        AppRepo.isShowInfo = false
        press(5_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(dialog.listView.adapter is AutoLineAdapter)
    }

    @Test
    fun lineLabelsFollowSpeedAndTheCurrentLine() {
        // Builds an adapter directly, so labels can be checked without timing any hosts.
        fun labels(current: String, vararg lines: AutoLineData): List<String> {
            val adapter = AutoLineAdapter(main, lines.toMutableList(), current)
            return lines.indices.map { (adapter.getView(it, null, main.binding.root) as TextView).text.toString() }
        }
        assertEquals(
            listOf("Line 1 (1200 ms) poor", "Line 2 (300 ms) best", "Line 3 (500 ms) good current"),
            labels("https://c", AutoLineData("https://a", "1", 1200), AutoLineData("https://b", "2", 300), AutoLineData("https://c", "3", 500)),
        )
        // A lone line of 1500 ms is still poor rather than best, and an empty current URL marks no
        // line as current.
        assertEquals(listOf("Line 1 (1500 ms) poor"), labels("", AutoLineData("https://a", "1", 1500)))
    }

    @Test
    fun healthMonitorReportsUntilStopped() {
        val statuses = mutableListOf<PortalHealthyMonitor.SiteStatus>()
        val monitor = PortalHealthyMonitor(50)
        monitor.setListener { statuses.add(it) }
        monitor.setUrl(home)
        monitor.start()
        idleUntil { statuses.firstOrNull() }
        assertEquals(PortalHealthyMonitor.SiteStatus.HEALTHY, statuses.first())

        // portal-c now answers 550, so changing the URL on the running monitor has to turn its
        // reports to UNHEALTHY without a restart.
        server.route("www.portal-c.test", "/") { MockResponse().setResponseCode(550) }
        monitor.setUrl(server.url("www.portal-c.test"))
        idleUntil { statuses.lastOrNull()?.takeIf { it == PortalHealthyMonitor.SiteStatus.UNHEALTHY } }

        // The count is taken once pending main-loop work has run; after 300 ms more of wall time
        // and looper time, no further status may have been added.
        monitor.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val count = statuses.size
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(count, statuses.size)
    }

    @Test
    fun anUnhealthySiteIsReloadedAndStopEndsTheChecks() {
        // Reflection reaches the private monitor, its listener and its job, so the listener can be
        // fired by hand and the job checked across the lifecycle.
        val field = MainActivity::class.java.getDeclaredField("portalHealthyMonitor").apply { isAccessible = true }
        val monitor = field.get(main) as PortalHealthyMonitor
        val listener = PortalHealthyMonitor::class.java.getDeclaredField("listener").apply { isAccessible = true }
        val job = PortalHealthyMonitor::class.java.getDeclaredField("job").apply { isAccessible = true }
        assertTrue(job.get(monitor) != null)

        // Loading another page first makes the reload visible: an UNHEALTHY report must load home
        // again and clear the history.
        main.binding.webview.loadUrl("$home/elsewhere")
        @Suppress("UNCHECKED_CAST")
        (listener.get(monitor) as (PortalHealthyMonitor.SiteStatus) -> Unit).invoke(PortalHealthyMonitor.SiteStatus.UNHEALTHY)
        assertEquals(home, shadowOf(main.binding.webview).lastLoadedUrl)
        assertTrue(shadowOf(main.binding.webview).wasClearHistoryCalled())

        // Taking a second activity through pause and stop must leave its monitor's job null.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().get().let {
            assertNull(job.get(field.get(it)))
        }
    }
}
