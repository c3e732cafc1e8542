/*
 * Counts taps against the elapsed-realtime clock, which is monotonic, so wall-clock changes never
 * shift the window.
 */
package com.ae.portal.utils

import android.os.SystemClock
import javax.inject.Inject

/**
 * Counts taps: TRIGGER_COUNT taps, each within WINDOW_MILLIS of the first, trigger once.
 */
class ClickedEventCollector @Inject constructor() {

    private var count = 0
    private var firstClickTime = 0L

    fun collectAndCheckIsTrigger(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 0, 1000 and 3500 ms restart the count at the third tap, since 3500
        // exceeds 3000, so counting begins again at one.
        if (count == 0 || now - firstClickTime > WINDOW_MILLIS) {
            count = 0
            firstClickTime = now
        }
        count++
        if (count >= TRIGGER_COUNT) {
            count = 0
            return true
        }
        return false
    }

    companion object {
        const val TRIGGER_COUNT = 5
        const val WINDOW_MILLIS = 3000L
    }
}
