/*
 * Waits one second on an IO child coroutine, then restarts the app through its own launch intent.
 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance, and `!!` throws if there
 * is no launch intent.
 */
package com.ae.portal

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.relaunchApp(
    activity: MainActivity,
) {
    val relaunchJob = launch(Dispatchers.IO) {
        waitOneSecond()
    }
    relaunchJob.join()
    activity.startActivity(
        activity.baseContext.packageManager
            .getLaunchIntentForPackage(
                activity.baseContext.packageName
            )!!.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
    )
}
