/*
 * Produces an encrypted device identifier, preferring the Android ID and falling back to the
 * advertising ID. Both lookups run on Dispatchers.Default and pass the raw value through
 * AESCryptUtil.encrypt with the same class key. Each returns an empty string when it has no usable
 * ID.
 */
package com.ae.common.device

import android.content.Context
import android.provider.Settings
import com.ae.common.AESCryptUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceHelper {

    private val encryptKey = "ENCRYPT_KEY_PLACEHOLDER"

    /** 获取设备唯一ID */
    suspend fun getDeviceAndroidId(context: Context): String {
        return withContext(Dispatchers.Default) {
            val aid = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // An empty Android ID returns an empty string, which getDeviceUUIDFlow takes as the
            // signal to try the GAID instead.
            if (aid!!.isNotEmpty()) {
                AESCryptUtil.encrypt(aid, encryptKey)
            } else {
                ""
            }
        }
    }

    /** 获取设备GAID */
    suspend fun getDeviceGAID(context: Context): String {
        return withContext(Dispatchers.Default) {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // When limited ad tracking is on, an empty string is returned before the ID is read or
            // encrypted.
            if (adInfo.isLimitAdTrackingEnabled) {
                return@withContext ""
            }
            val adid = adInfo.id ?: ""
            if (adid == "00000000-0000-0000-0000-000000000000") {
                ""
            } else {
                AESCryptUtil.encrypt(adid, encryptKey)
            }
        }
    }

    suspend fun getDeviceUUIDFlow(context: Context): String {
        val androidId = getDeviceAndroidId(context)
        // The GAID is queried only when the Android ID step returned empty, so the result may
        // still be empty if both steps find nothing.
        return if (androidId.isEmpty()) {
            getDeviceGAID(context)
        } else {
            androidId
        }
    }
}
