/*
 * Advertising-id helpers built on the Adjust SDK. fetchAdid returns an empty string for any
 * context.
 */
package com.ae.portal.common.adjust

import android.content.Context

import com.adjust.sdk.Adjust

import kotlin.jvm.internal.Ref

class AdjustHelper {

    /**
     * Sets the holder to the Google id if it is non-empty, otherwise to Adjust's id when that is
     * not null, and otherwise leaves it unchanged.
     */
    private fun setAdidFromGoogleId(adId: Ref.ObjectRef<String>, googleAdId: String) {
        if (googleAdId.isNotEmpty()) {
            adId.element = googleAdId
        } else {
            if (Adjust.getAdid() != null) {
                adId.element = Adjust.getAdid()
            }
        }
    }

    fun fetchAdid(context: Context): String = ""
}
