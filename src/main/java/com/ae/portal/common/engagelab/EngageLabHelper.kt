/*
 * Decides whether this build uses EngageLab by checking whether the build's product code is in
 * channelList. getRegisterId reads the registration id from the EngageLab core API.
 */
package com.ae.portal.common.engagelab

import android.content.Context

import com.ae.portal.BuildConfig

import com.engagelab.privates.core.api.MTCorePrivatesApi

import javax.inject.Inject

class EngageLabHelper @Inject constructor() {

	private val channelList = listOf(
		"r16",
		"x07",
	)

	// EngageLab is only used for the channels listed above
	fun isNeedEngageLab(): Boolean {
		return channelList.contains(BuildConfig.Product)
	}

	/**
	 * This does not check isNeedEngageLab itself, so gating is left to the caller.
	 */
	fun getRegisterId(context: Context): String = MTCorePrivatesApi.getRegistrationId(context)
}
