/*
 * The queried name and numeric record type echoed in a DNS-over-HTTPS reply.
 */
package com.ae.portal.datamodel

data class Question(
	val name: String,
	val type: Int
)
