// Stand-in for Google Play services' advertising id client (Play services are not on these
// machines): the id and the limit-ad-tracking choice are read from the device settings
// "advertising_id" and "limit_ad_tracking"; with none set the id is all zeros.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.provider.Settings

object AdvertisingIdClient {

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val resolver = context.contentResolver
        return Info(
            Settings.Secure.getString(resolver, "advertising_id") ?: "00000000-0000-0000-0000-000000000000",
            Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1,
        )
    }
}
