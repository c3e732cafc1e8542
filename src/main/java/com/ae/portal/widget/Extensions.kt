/*
 * Small shared helpers. Call.await turns an OkHttp enqueue callback into a suspend call.
 * launchPeriodicAsync runs an action after a delay, either once or repeatedly until the returned
 * Deferred or its scope is cancelled. There is a tagged debug logger and a thread-name print
 * helper. toFormatStr turns a nullable Double into a grouped, truncated string.
 */
package com.ae.portal.widget

import android.util.Log
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resumes with the Response or throws the IOException. suspendCoroutine does not react to
 * cancellation, so cancelling the caller does not cancel the Call, and the caller must close the
 * Response.
 */
suspend fun Call.await(): Response = suspendCoroutine { continuation->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response)
        }
    })
}

fun debugLog(message: String): Int = Log.d("H5", message)

 fun CoroutineScope.launchPeriodicAsync(
        delayMillis: Long =0L,
        repeatMillis: Long = 0L,
        action: () -> Unit): Deferred<Unit> = this.async {
    delay(delayMillis)
    // If repeatMillis is zero or negative, the action runs exactly once. Otherwise isActive and
    // the cancellable delay end the loop when the scope or the Deferred is cancelled.
    if (repeatMillis > 0) {
        while (isActive) {
            // action is not a suspend function, so a long action delays the next check for
            // cancellation.
            action()
            delay(repeatMillis)
        }
    } else {
        action()
    }
}


/**
 * Prefixes the receiver with the current thread name and writes it to standard output.
 */
fun String.printThreadInfo() {
    println("[${Thread.currentThread().name}] $this")
}

/*
小数点格式
 */
fun Double?.toFormatStr(precision: Int = 0, locale: Locale =Locale.US): String {
    // A null receiver returns the literal "0" and never reaches the formatter.
    return this?.let {
        val decimalFormat = when (precision) {
            0 ->{
                DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(locale))
            }
            1-> {
                DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(locale))
            }
            2 ->{
                DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(locale))
            }
            3 -> {
                DecimalFormat("#,##0.000", DecimalFormatSymbols.getInstance(locale))
            }
            4 ->{
                DecimalFormat("#,##0.0000", DecimalFormatSymbols.getInstance(locale))
            }
            5 -> {
                DecimalFormat("#,##0.00000", DecimalFormatSymbols.getInstance(locale))
            }
            6 ->{
                DecimalFormat("#,##0.000000", DecimalFormatSymbols.getInstance(locale))
            }
            else ->{
                // Any precision outside 0 to 6, including negative values, falls back to two
                // decimals.
                DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(locale))
            }
        }
        // Digits are cut toward zero, not rounded. At precision 2, 1.999 becomes "1.99" and -1.999
        // becomes "-1.99". At precision 0, 1234.5 becomes "1,234".
        decimalFormat.roundingMode = RoundingMode.DOWN
        decimalFormat.format(it)
    } ?: "0"
}
