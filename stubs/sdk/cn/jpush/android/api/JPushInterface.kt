// Stand-in for the JPush SDK (not served by a registry here): init registers this install and
// keeps its registration id; before init the id is empty.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {

    private const val PREFS = "jpush"
    private const val KEY_REGISTRATION_ID = "registrationId"

    @JvmStatic
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(KEY_REGISTRATION_ID)) {
            prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString()).apply()
        }
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "") ?: ""
}
