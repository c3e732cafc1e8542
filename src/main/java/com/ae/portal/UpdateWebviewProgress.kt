package com.ae.portal

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Mirrors web page load progress in the progress bar. Below 100 the bar is shown; at 100 it waits
 * half a second so the full bar stays visible briefly, then hides it.
 */
internal suspend fun CoroutineScope.updateWebviewProgress(
    activity: MainActivity,
    newProgress: Int,
) {
    activity.binding.webviewProgress.progress = newProgress
    if (newProgress < 100) {
        activity.binding.webviewProgress.visibility = View.VISIBLE
    } else {
        val progressBarWaitJob = launch(Dispatchers.IO) {
            waitHalfSecond()
        }
        progressBarWaitJob.join()
        activity.binding.webviewProgress.visibility = View.GONE
    }
}
