package com.ae.portal

import kotlinx.coroutines.delay

/**
 * Suspends for 500 ms without blocking the calling thread.
 */
internal suspend fun waitHalfSecond() {
    delay(500)
}
