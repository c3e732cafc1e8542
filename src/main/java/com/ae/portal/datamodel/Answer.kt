/*
 * One DNS answer record from a DNS-over-HTTPS JSON reply. Its field names follow the JSON keys.
 */
package com.ae.portal.datamodel

data class Answer(
	val TTL: Int,
	val data: String,
	val name: String,
	val type: Int
)
