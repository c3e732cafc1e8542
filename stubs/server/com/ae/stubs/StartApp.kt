// The start command's host: Robolectric stands in for the device. It starts the app from the
// launcher that the manifest names, against PortalStandInServer, and prints what each screen
// shows. Run it with: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.ae.stubs

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ae.portal.AeApplication
import com.ae.portal.MainActivity
import com.ae.stubs.PortalStandInServer.Companion.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        PortalStandInServer().start().serveSample().use { server ->
            val app = RuntimeEnvironment.getApplication() as AeApplication
            server.pointApp(app)
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            println("[start] launcher: ${launch.component!!.className}")
            val landing = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
            val status = (landing.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView)
            val next = idleUntil(30_000) { shadowOf(landing).nextStartedActivity ?: ShadowDialog.getLatestDialog() }
            println("[landing] ${status.text}")
            if (next !is Intent) return
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            println("[portal] WebView loaded: ${shadowOf(main.binding.webview).lastLoadedUrl}")
            println("[portal] user agent: ${main.binding.webview.settings.userAgentString}")
            val now = SystemClock.uptimeMillis()
            main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
            val menu = idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? }
            val items = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it) }
            println("[portal] floating menu: $items")
        }
    }
}
