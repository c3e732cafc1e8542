/*
 * Wraps Facebook login for the app. initSdk(context, id) sets the app ID and the client token,
 * starts the SDK if needed, and then registers one callback on the shared LoginManager. That
 * callback sends each result to whichever Listener the latest login call stored. The login calls
 * pass the same lazily created CallbackManager that the callback was registered with, so
 * initSdk(context, id) must run before a login for its result to be delivered.
 */
package com.ae.common.fb

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ae.common.dependencyinjection.app.AppScope
import com.ae.portal.BuildConfig
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import javax.inject.Inject

@AppScope
class FbHelper @Inject constructor() {

    /**
     * Each login call replaces this listener, so only the most recent caller hears the outcome.
     */
    private var listener: Listener? = null
    /**
     * Client tokens keyed by BuildConfig.Product; a product with no entry makes the lookup return
     * null, and that null is what reaches setClientToken.
     */
    private val clientsToken = mapOf(
        "d01" to "YOUR_FACEBOOK_CLIENT_TOKEN",
    )

    interface Listener {
        fun onSuccess(result: LoginResult)
        fun onFailure(error: Exception)
        fun onCancel()
    }

    /**
     * Lazy, so the SDK singletons are not touched until a login, logout or callback registration
     * first needs them.
     */
    private val loginManager: LoginManager by lazy { LoginManager.getInstance() }
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    private fun registerCallback() {
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    listener?.onSuccess(result)
                }

                override fun onCancel() {
                    listener?.onCancel()
                }

                override fun onError(error: FacebookException) {
                    listener?.onFailure(error)
                }
            })
    }

    private fun setApplicationId(applicationId: String) {
        FacebookSdk.setApplicationId(applicationId)
    }

    private fun setClientToken(clientToken: String?) {
        FacebookSdk.setClientToken(clientToken)
    }

    fun initSdk(context: Context) {
        // Skips re-initialization, so repeated calls are harmless and only the first context is
        // used.
        if (!isInitialized()) {
            FacebookSdk.sdkInitialize(context)
        }
    }

    fun isInitialized() = FacebookSdk.isInitialized()

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>, listener: Listener) {
        this.listener = listener
        loginManager.logInWithReadPermissions(
            fragment,
            callbackManager,
            permissions,
        )
    }

    fun logInWithReadPermissions(activity: AppCompatActivity, permissions: Collection<String>, listener: Listener) {
        this.listener = listener
        loginManager.logInWithReadPermissions(
            activity,
            callbackManager,
            permissions,
        )
    }

    fun logOut() {
        // Guarded so a logout before the SDK is started does nothing.
        if (isInitialized()) {
            loginManager.logOut()
        }
    }

    fun initSdk(context: Context, id: String) {
        // The ID and token are set before sdkInitialize so the SDK starts with them; if it is
        // already initialized, both are skipped but the callback below is still registered.
        if (!isInitialized()) {
            setApplicationId(id)
            // Client token is looked up by the build's product
            setClientToken(clientsToken[BuildConfig.Product])
            initSdk(context)
        }

        registerCallback()
    }
}
