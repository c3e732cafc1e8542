/*
 * Turns on JAnalytics and JPush only for build products listed in channelList. getJPushRegID
 * queries JPush directly and does not check the product.
 */
package com.ae.portal.common.jpush

import android.content.Context

import com.ae.portal.BuildConfig

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface

import javax.inject.Inject

class JPushHelper @Inject constructor() {

	private val channelList = listOf(
		"wp1",
		"wp3",
		"b02",
		"v91",
		"ta5",
		"r66",
		"h12"
	)

	// JPush is only used for the channels listed above
	fun isNeedJPush(): Boolean {
		// This is an exact, case-sensitive match, so any other product value gets no JPush.
		return channelList.contains(BuildConfig.Product)
	}

	fun init(context: Context) {
		if (isNeedJPush()) {
			// Analytics is initialised before push, and both are skipped for products that are not
			// listed.
			JAnalyticsInterface.init(context)
			JPushInterface.init(context)
		}
	}

	fun getJPushRegID(context: Context) = JPushInterface.getRegistrationID(context)
}
