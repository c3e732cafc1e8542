package com.ae.portal

import kotlinx.coroutines.delay

/**
 * Suspends for 1000 ms without blocking the calling thread.
 */
internal suspend fun waitOneSecond() {
    delay(1000)
}
