/*
 * Runs the start-up sequence as one coroutine in lifecycleScope, so the steps run strictly in
 * order and stop when the activity is destroyed. Each step's outcome decides whether the flow goes
 * on. A failure returns early through showFailure, whose dialog closes the activity. The single
 * TextView is the whole layout and shows the current step.
 */
package com.ae.portal.view

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ae.portal.AeApplication
import com.ae.portal.BuildConfig
import com.ae.portal.MainActivity
import com.ae.portal.PortalHealthyMonitor
import com.ae.portal.datamodel.FlowStatusType
import com.ae.portal.repo.AppRepo
import com.ae.portal.repo.Result
import com.ae.portal.viewmodel.LandingViewModel
import kotlinx.coroutines.launch

/**
 * The launcher: fetches the config, picks the fastest domain, checks the version, refreshes the
 * static resources and the site's status, then opens MainActivity. Each failure is told in a
 * dialog.
 */
class LandingActivity : AppCompatActivity() {

    /**
     * Built from the application's viewModelFactory on first use; ViewModelProvider hands back the
     * same LandingViewModel across configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, (application as AeApplication).viewModelFactory)[LandingViewModel::class.java]
    }
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusText = TextView(this).apply { gravity = Gravity.CENTER }
        setContentView(statusText)
        // A recreated activity runs onCreate again and so restarts the flow from the first step.
        lifecycleScope.launch { runLandingFlow() }
    }

    private suspend fun runLandingFlow() {
        statusText.text = "Loading config…"
        val config = when (val result = viewModel.getOnlyAppConfig()) {
            is Result.Success -> result.data
            is Result.NetworkError -> return showFailure("Network error: ${result.errorMsg}")
            // Loading carries neither data nor an error, so the flow stops here without a dialog.
            Result.Loading -> return
        }
        statusText.text = "Choosing the fastest line…"
        // Suspends until the domain choice finishes; the resulting infraType feeds the version
        // check.
        val infraType = viewModel.initDomainHostAsync().await()
        // Only ForceUpdate and JsonFailed stop the flow; UpdateAvailable shows a toast and
        // continues, and every other status passes through.
        when (viewModel.checkJsonAndVersion(config, infraType)) {
            FlowStatusType.ForceUpdate -> return showFailure("This version is no longer supported. Please update the app.")
            FlowStatusType.JsonFailed -> return showFailure("The app config could not be read. ${viewModel.errorMsg}")
            FlowStatusType.UpdateAvailable -> Toast.makeText(this, "A new version of the app is available.", Toast.LENGTH_LONG).show()
            else -> Unit
        }
        // Resources are refreshed only when the build flag is set, using the checksum held by the
        // application.
        if (BuildConfig.localStaticResource) {
            statusText.text = "Updating resources…"
            viewModel.resourceDownloadAsync(AeApplication.instance().checkSumNew).await()
        }
        statusText.text = "Checking ${AppRepo.domainUrl}…"
        // Any exception from the status check becomes a network-error dialog; a null message
        // leaves nothing after the colon.
        val portalType = try {
            viewModel.checkSiteStatus(AppRepo.domainUrl).await()
        } catch (e: Exception) {
            return showFailure("Network error: ${e.message ?: ""}")
        }
        when (portalType) {
            PortalHealthyMonitor.PortalType.Healthy -> {
                statusText.text = "Opening ${AppRepo.domainUrl}"
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing removes the launcher, so Back from MainActivity does not return to it.
                finish()
            }
            PortalHealthyMonitor.PortalType.Maintain -> showFailure("The site is under maintenance. Please try again later.")
            PortalHealthyMonitor.PortalType.IPRestrict -> showFailure("The site is not available in your region (${viewModel.checkSiteHttpCode}).")
            PortalHealthyMonitor.PortalType.LoadFailed -> showFailure("The site failed to load (${viewModel.checkSiteHttpCode}).")
        }
    }

    private fun showFailure(message: String) {
        statusText.text = message
        // No dialog is shown once the activity is finishing, but the text view still shows the
        // message.
        if (!isFinishing) {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> finish() }
                .show()
        }
    }
}
