/*
 * String extensions that log the receiver under one shared tag at debug, error or info level.
 */
package com.ae.portal

import android.util.Log

private const val LOG_TAG = "AePortal"

fun String.logd(): Int = Log.d(LOG_TAG, this)

fun String.loge(): Int = Log.e(LOG_TAG, this)

fun String.logi(): Int = Log.i(LOG_TAG, this)
