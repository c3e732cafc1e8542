// Stand-in for the Facebook SDK (its login needs the Facebook app or Google Play services, which
// these machines lack). Like the SDK, it refuses to initialise without an application id.
package com.facebook

import android.content.Context

open class FacebookException(message: String) : RuntimeException(message)

class FacebookSdkNotInitializedException(message: String) : FacebookException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

object FacebookSdk {

    var applicationId: String? = null
        private set
    var clientToken: String? = null
        private set
    private var initialized = false

    @JvmStatic
    fun setApplicationId(applicationId: String) {
        this.applicationId = applicationId
    }

    @JvmStatic
    fun setClientToken(clientToken: String?) {
        this.clientToken = clientToken
    }

    @JvmStatic
    fun sdkInitialize(context: Context) {
        if (applicationId.isNullOrEmpty()) {
            throw FacebookException("A valid Facebook app id must be set before initializing the SDK")
        }
        initialized = true
    }

    @JvmStatic
    fun isInitialized() = initialized
}

/** Hands activity results to the callbacks registered for their request codes. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    val callbacks = HashMap<Int, (Int, android.content.Intent?) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}
