/*
 * Exercises the dialogs and small helpers on a MainActivity built fresh for each test. The main
 * looper only moves when a test idles it, so posted work, animations and deferred dialog shows
 * happen then. UI tests tap views and look fragments up by tag. Helper tests call the extensions
 * directly, mostly inside runBlocking with real delays.
 */
package com.ae.portal

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.ae.portal.dialogs.LogDialogFragment
import com.ae.portal.utils.ClickedEventCollector
import com.ae.portal.view.CustomDialogFragment
import com.ae.portal.widget.await
import com.ae.portal.widget.clicksEffectFlow
import com.ae.portal.widget.hide
import com.ae.portal.widget.invisible
import com.ae.portal.widget.launchPeriodicAsync
import com.ae.portal.widget.show
import com.ae.portal.widget.throttleFirst
import com.ae.portal.widget.toFormatStr
import com.ae.stubs.PortalStandInServer
import java.io.IOException
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DialogsAndHelpersTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs the main-looper tasks due within millis, advancing the clock with them.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Null when no log dialog is attached.
     */
    private fun logDialog() = main.supportFragmentManager.findFragmentByTag("LogDialogFragment") as LogDialogFragment?

    private fun tap(view: View) {
        view.performClick()
        idle(300) // the click effect ends before the tap is told
    }

    @Test
    fun logDialogShowsTheTextAndOkClosesIt() {
        // The dialog appears only once the looper runs, hence idle(0).
        main.dialogsNavigator.showLogDialog("hello log")
        idle(0)
        val dialog = logDialog()!!
        val view = dialog.requireView()
        assertEquals("hello log", view.findViewById<android.widget.TextView>(R.id.content).text.toString())
        assertTrue(dialog.dialog!!.isShowing)
        // The width is 85% of the screen width, truncated to whole pixels.
        assertEquals((main.resources.displayMetrics.widthPixels * 0.85).toInt(), dialog.dialog!!.window!!.attributes.width)

        // TRIGGER_COUNT taps on the title fire the collector; even then every push group stays
        // gone.
        repeat(ClickedEventCollector.TRIGGER_COUNT) { tap(view.findViewById(R.id.logTitle)) }
        for (group in listOf(R.id.fcmGroup, R.id.jpushGroup, R.id.engageLabGroup)) {
            assertEquals(View.GONE, view.findViewById<View>(group).visibility) // no push service for this flavor
        }
        view.findViewById<android.widget.TextView>(R.id.fcm).text = "fcm-token"
        // Copy takes the text currently shown in the fcm view.
        tap(view.findViewById(R.id.copyFCM))
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("fcm-token", clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap(view.findViewById(R.id.confirm))
        // Confirm removes the fragment, so the lookup by tag returns null.
        assertNull(logDialog())
    }

    @Test
    fun checksumLogTellsTheChecksumOrItsFetchFailure() {
        AeApplication.instance().setCheckSumNew("abc123")
        // The dialog it opens appears only after the following idle(0).
        runBlocking { showCheckSumLog(main) }
        idle(0)
        // Each field is tagged and followed by a blank line.
        assertEquals("[CheckSum]:abc123\n\n[EcStatus]:${com.ae.portal.repo.AppRepo.useECResource}\n\n[BuildNumber]:4071\n\n",
            logDialog()!!.requireView().findViewById<android.widget.TextView>(R.id.content).text.toString())
        logDialog()!!.dismiss()
        idle(0)

        // An HTML page stored in place of the checksum is reported as a fetch failure.
        AeApplication.instance().setCheckSumNew("<!DOCTYPE html><html></html>")
        runBlocking { showCheckSumLog(main) }
        idle(0)
        assertTrue(logDialog()!!.requireView().findViewById<android.widget.TextView>(R.id.content).text
            .startsWith("[CheckSum]:Check sum fetch fail"))
    }

    @Test
    fun tapCollectorTriggersOnTheCountWithinTheWindow() {
        val collector = ClickedEventCollector()
        // Four taps return false, the fifth triggers and resets the count, and the sixth starts a
        // new burst at one.
        repeat(ClickedEventCollector.TRIGGER_COUNT - 1) { assertFalse(collector.collectAndCheckIsTrigger()) }
        assertTrue(collector.collectAndCheckIsTrigger())
        assertFalse(collector.collectAndCheckIsTrigger())

        // Moving past the window restarts the burst at the next tap, so again only the fifth tap
        // triggers.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ClickedEventCollector.WINDOW_MILLIS + 1))
        repeat(ClickedEventCollector.TRIGGER_COUNT - 1) { assertFalse(collector.collectAndCheckIsTrigger()) }
        assertTrue(collector.collectAndCheckIsTrigger())
    }

    @Test
    fun customDialogShowsItsLayoutOncePerTagAndDropsTheCallback() {
        val views = mutableListOf<View>()
        val callback = object : CustomDialogFragment.CustomDialogCallback {
            override fun onGetView(view: View, dialogFragment: CustomDialogFragment) {
                views.add(view)
            }
        }
        val fragment = CustomDialogFragment.newInstance(R.layout.log, callback)
        fragment.showNow(main.supportFragmentManager, "custom")
        // Right after showNow the fragment cannot be found by tag; it appears only after 150 ms of
        // looper time.
        assertNull(main.supportFragmentManager.findFragmentByTag("custom"))
        idle(150)
        assertSame(fragment, main.supportFragmentManager.findFragmentByTag("custom"))
        assertTrue(fragment.dialog!!.isShowing)
        // FLAG_NOT_FOCUSABLE is cleared, so the dialog can take input focus.
        assertEquals(0, fragment.dialog!!.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        assertEquals(R.style.Dialog_Fullscreen, fragment.theme)
        // onGetView ran once, with the inflated log layout.
        assertEquals(1, views.size)
        assertTrue(views[0].findViewById<View>(R.id.logTitle) != null)

        // A second instance under the same tag does not show, so the callback count stays at one.
        CustomDialogFragment.newInstance(R.layout.log, callback).showNow(main.supportFragmentManager, "custom")
        idle(150)
        assertEquals(1, views.size)

        fragment.dismiss()
        idle(0)
        // Dismissing drops the callback reference.
        assertNull(fragment.mCallback)
    }

    @Test
    fun numbersAreFormattedRoundingDown() {
        // The cases cover truncation for both signs, grouping, padding to six places, an
        // out-of-range precision, null, and a locale with swapped separators.
        assertEquals("1.23", 1.239.toFormatStr(2))
        assertEquals("-1.23", (-1.239).toFormatStr(2))
        assertEquals("12,345", 12345.6.toFormatStr())
        assertEquals("0.100000", 0.1.toFormatStr(6))
        assertEquals("1.50", 1.5.toFormatStr(9))
        assertEquals("0", (null as Double?).toFormatStr(3))
        // German symbols swap the separators, and 1234.56 truncates to 1.234,5.
        assertEquals("1.234,5", 1234.56.toFormatStr(1, Locale.GERMANY))
    }

    @Test
    fun throttleLetsTheFirstValueOfEachWindowThrough() = runBlocking {
        // 1 and 2 arrive together, so 2 falls within 200 ms of 1 and is dropped; 3 comes 300 ms
        // later and passes.
        val values = flow {
            emit(1)
            emit(2)
            delay(300)
            emit(3)
        }.throttleFirst(200).toList()
        assertEquals(listOf(1, 3), values)

        val button = main.binding.imgDrag2
        val taps = mutableListOf<Unit>()
        // Collected in lifecycleScope on the main thread, as clicksEventEffect requires.
        button.clicksEffectFlow().onEach { taps.add(it) }.launchIn(main.lifecycleScope)
        idle(0)
        button.performClick()
        idle(300)
        button.performClick()
        idle(300)
        // The two taps are 300 ms apart, inside the default 1000 ms window, so only the first is
        // counted.
        assertEquals(1, taps.size)
    }

    @Test
    fun viewVisibilityHelpers() {
        val view = View(main)
        view.hide()
        assertEquals(View.GONE, view.visibility)
        view.invisible()
        assertEquals(View.INVISIBLE, view.visibility)
        view.show()
        assertEquals(View.VISIBLE, view.visibility)
        (null as View?).hide()
    }

    @Test
    fun periodicTasksRunOnceOrUntilCancelled() = runBlocking {
        var once = 0
        // A repeat of zero runs the action once after the 10 ms delay, and then the Deferred
        // completes.
        launchPeriodicAsync(10) { once++ }.await()
        assertEquals(1, once)

        var runs = 0
        val periodic = launchPeriodicAsync(0, 20) { runs++ }
        // Every run happens on the runBlocking thread, so this loop reads runs without a race.
        while (runs < 3) delay(10)
        periodic.cancel()
        val seen = runs
        // No run happens in the 100 ms after cancel, a span that covers several 20 ms periods.
        delay(100)
        assertEquals(seen, runs)
    }

    @Test
    fun callAwaitGivesTheResponseOrTheCallsException() {
        // use closes the server when the block ends.
        PortalStandInServer().start().serveSample().use { server ->
            val client = OkHttpClient()
            runBlocking {
                val response = client.newCall(Request.Builder().url(server.url("www.portal-a.test", "/ec.cs")).build()).await()
                // The sample serves /ec.cs on the portal-a host with status 200.
                assertEquals(200, response.code)
                try {
                    // await rethrows the failed call's IOException; reaching fail() would mean the
                    // call succeeded.
                    client.newCall(Request.Builder().url(server.url("nowhere.test")).build()).await()
                    fail()
                } catch (expected: IOException) {
                }
            }
        }
    }
}
