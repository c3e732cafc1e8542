// Stand-in for the EngageLab SDK (not served by a registry here): this install's registration id,
// made on first use and kept.
package com.engagelab.privates.core.api

import android.content.Context
import java.util.UUID

object MTCorePrivatesApi {

    @JvmStatic
    fun getRegistrationId(context: Context): String {
        val prefs = context.getSharedPreferences("engagelab", Context.MODE_PRIVATE)
        return prefs.getString("registrationId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("registrationId", it).apply() }
    }
}
