/*
 * A menu entry that pairs an action type with an optional URL.
 */
package com.ae.portal.datamodel

import java.io.Serializable

data class FunctionMenuData(
	val type: String?,
	val url: String?
) : Serializable {

	/**
	 * Known type values. Because type is a plain nullable String, other values can still arrive.
	 */
	object Type {
		const val HOME = "home"
		const val CHOOSE_LINE = "chooseline"
		const val CACHE = "cache"
		const val LOGS = "logs"
		const val OPEN_BROWSER = "openbrowser"
	}
}
