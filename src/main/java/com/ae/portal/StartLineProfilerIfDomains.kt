package com.ae.portal

import com.ae.portal.repo.AppRepo

/**
 * Starts the line profiler only when dispatch domains exist, and hands its result to the home
 * connection picker.
 */
internal suspend fun startLineProfilerIfDomains(
    activity: MainActivity,
) {
    if (AppRepo.dispatchDomainList.isNotEmpty()) {
        activity.startLineProfiler {
            activity.showHomeConnectionPicker(it)
        }
    }
}
