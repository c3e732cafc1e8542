/*
 * A serializable line entry: a fixed URL, an editable display name, and a speed that defaults to
 * -1.
 */
package com.ae.portal.datamodel

import java.io.Serializable

data class AutoLineData(
	val url: String = "",
	var displayName: String = "",
	var speed: Int = -1
) : Serializable
