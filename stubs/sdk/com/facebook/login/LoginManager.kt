// Stand-in for the Facebook SDK's login (its login needs the Facebook app or Google Play services,
// which these machines lack). Login starts the Facebook login screen through the caller's activity
// result registry; its result carries an access token (EXTRA_ACCESS_TOKEN) or an error
// (EXTRA_ERROR), and a cancelled result is a cancel.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.FacebookSdkNotInitializedException

/**
 * Unlike the Facebook SDK, whose LoginResult holds an AccessToken object and the denied
 * permissions too, this keeps the token as a plain string.
 */
class LoginResult(val accessToken: String, val recentlyGrantedPermissions: Set<String>)

class LoginManager private constructor() {

    var currentAccessToken: String? = null
        private set

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).callbacks[REQUEST_CODE] = { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
            val error = data?.getStringExtra(EXTRA_ERROR)
            when {
                resultCode == Activity.RESULT_CANCELED && error == null -> callback.onCancel()
                token == null -> callback.onError(FacebookException(error ?: "Login failed"))
                else -> {
                    currentAccessToken = token
                    val permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS)?.toSet() ?: emptySet()
                    callback.onSuccess(LoginResult(token, permissions))
                }
            }
        }
    }

    fun logInWithReadPermissions(
        activity: ComponentActivity,
        callbackManager: CallbackManager,
        permissions: Collection<String>,
    ) = logIn(activity.activityResultRegistry, callbackManager, permissions)

    fun logInWithReadPermissions(
        fragment: Fragment,
        callbackManager: CallbackManager,
        permissions: Collection<String>,
    ) = logIn(fragment.requireActivity().activityResultRegistry, callbackManager, permissions)

    fun logOut() {
        currentAccessToken = null
    }

    private fun logIn(registry: ActivityResultRegistry, callbackManager: CallbackManager, permissions: Collection<String>) {
        var launcher: ActivityResultLauncher<Intent>? = null
        // The SDK opens its own login activity or a browser tab; this launches an intent for
        // com.facebook.LOGIN instead, which some activity on the device must answer.
        launcher = registry.register("facebook-login", ActivityResultContracts.StartActivityForResult()) {
            callbackManager.onActivityResult(REQUEST_CODE, it.resultCode, it.data)
            launcher?.unregister()
        }
        launcher.launch(
            Intent(ACTION_LOGIN)
                .putExtra(EXTRA_APP_ID, FacebookSdk.applicationId)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        )
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.LOGIN"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_ERROR = "error"
        const val REQUEST_CODE = 64206

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager {
            if (!FacebookSdk.isInitialized()) {
                throw FacebookSdkNotInitializedException("The SDK has not been initialized")
            }
            return instance
        }
    }
}
