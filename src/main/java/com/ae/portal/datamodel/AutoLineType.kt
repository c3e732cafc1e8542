package com.ae.portal.datamodel

/**
 * Outcome of the domain-list step: the fastest dispatch domain was chosen, or the config's own
 * domain is used.
 */
enum class AutoLineType {
	CompleteInfraTask,
	NotUseInfra
}
