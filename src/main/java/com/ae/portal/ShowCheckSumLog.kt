/*
 * Builds a text report of the fetched checksum, the EC resource flag and the build version code,
 * then shows it in a log dialog. A checksum starting with an HTML doctype is reported as a failed
 * fetch, and `!!` throws if no checksum was stored.
 */
package com.ae.portal

import com.ae.portal.repo.AppRepo

internal suspend fun showCheckSumLog(
    activity: MainActivity,
) {
    val checkSumNew = AeApplication.instance().checkSumNew!!
    val log = StringBuilder()
        .append(
            if (checkSumNew.startsWith("<!DOCTYPE html>")) {
                "[CheckSum]:Check sum fetch fail, please try again later"
            } else {
                "[CheckSum]:$checkSumNew"
            }
        ).append("\n\n")
        .append("[EcStatus]:${AppRepo.useECResource}").append("\n\n")
        .append("[BuildNumber]:${BuildConfig.VERSION_CODE}").append("\n\n")
    activity.dialogsNavigator.showLogDialog(log.toString())
}
