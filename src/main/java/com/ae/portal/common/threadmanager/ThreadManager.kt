/*
 * Posts runnables to the main looper; destroy drops every post still pending.
 */
package com.ae.portal.common.threadmanager

import android.os.Handler
import android.os.Looper

class ThreadManager {

    private val handler = Handler(Looper.getMainLooper())

    fun postToUIThread(runnable: Runnable) {
        handler.post(runnable)
    }

    fun destroy() {
        // A null token matches every pending callback and message of this handler.
        handler.removeCallbacksAndMessages(null)
    }
}
