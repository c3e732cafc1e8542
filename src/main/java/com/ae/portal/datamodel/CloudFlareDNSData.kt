package com.ae.portal.datamodel

/**
 * Property names mirror the DNS-over-HTTPS JSON keys, so their capitalisation must stay. A reply
 * with no answer records leaves out Answer.
 */
data class CloudFlareDNSData(
	val AD: Boolean,
	val Answer: List<Answer>?,
	val CD: Boolean,
	val Question: List<Question>,
	val RA: Boolean,
	val RD: Boolean,
	val Status: Int,
	val TC: Boolean
)
