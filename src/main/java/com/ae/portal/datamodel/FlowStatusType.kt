package com.ae.portal.datamodel

/**
 * Outcomes of the landing steps: the version check and the static resource refresh.
 */
enum class FlowStatusType {
	ForceUpdate,
	UpdateAvailable,
	Updated,
	JsonFailed,
	ResDownloadError,
	ResDownloadDone
}
