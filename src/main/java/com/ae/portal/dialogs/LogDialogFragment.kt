/*
 * Shows a cancelable dialog, 85% of the screen wide, that displays text passed in through its
 * arguments. Taps on the title feed a click collector, and once it reports a trigger, the dialog
 * fills in and shows the Firebase, JPush and EngageLab registration ids, each only if its helper
 * says it is needed. The copy buttons put the matching id field's text on the clipboard. All
 * helpers are injected by Hilt before any click handler runs.
 */
package com.ae.portal.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.ae.common.firebase.FirebaseHelper
import com.ae.portal.R
import com.ae.portal.ScreenUtils
import com.ae.portal.common.engagelab.EngageLabHelper
import com.ae.portal.common.jpush.JPushHelper
import com.ae.portal.databinding.LogBinding
import com.ae.portal.utils.ClickedEventCollector
import com.ae.portal.utils.ClipboardHelper
import com.ae.portal.widget.clicksEventEffect
import com.ae.portal.widget.show
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class LogDialogFragment : Hilt_LogDialogFragment() {

    /**
     * Lazy, so the binding is inflated once per fragment instance, and every onCreateView call
     * returns that same root.
     */
    private val logBinding: LogBinding by lazy { LogBinding.inflate(layoutInflater) }

    /**
     * For example, a 1080 px wide screen gives 1080 * 0.85 = 918 px. It is first read in onStart,
     * when a context is attached.
     */
    private val width: Int by lazy { (ScreenUtils.getScreenWidth(context) * 0.85).toInt() }

    @Inject
    lateinit var firebaseHelper: FirebaseHelper

    @Inject
    lateinit var jPushHelper: JPushHelper

    @Inject
    lateinit var engageLabHelper: EngageLabHelper

    @Inject
    lateinit var clickedEventCollector: ClickedEventCollector

    @Inject
    lateinit var clipboardHelper: ClipboardHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the key is missing the text is empty; if there are no arguments at all it is null.
        logBinding.content.text = arguments?.getString(KEY_CONTENT, "")

        // These click flows run in the fragment's lifecycleScope, so they are collected until the
        // fragment is destroyed.
        logBinding.confirm.clicksEventEffect().onEach { dismiss() }.launchIn(lifecycleScope)

        // Once the click collector triggers, reveal the push registration ids
        logBinding.logTitle.clicksEventEffect().onEach {
            if (clickedEventCollector.collectAndCheckIsTrigger()) {
                if (firebaseHelper.isNeedFcm()) {
                    // The token arrives asynchronously as the callback's receiver, so the FCM row
                    // appears only after it resolves.
                    firebaseHelper.waitForCompleteSuccessfulToken {
                        logBinding.fcm.text = this
                        logBinding.fcmGroup.show()
                    }
                }

                if (jPushHelper.isNeedJPush()) {
                    // Skipped while the fragment is detached, because the registration id lookup
                    // needs a context.
                    context?.let {
                        logBinding.jpush.text = jPushHelper.getJPushRegID(it)
                        logBinding.jpushGroup.show()
                    }
                }

                if (engageLabHelper.isNeedEngageLab()) {
                    context?.let {
                        logBinding.engageLab.text = engageLabHelper.getRegisterId(it)
                        logBinding.engageLabGroup.show()
                    }
                }
            }
        }.launchIn(lifecycleScope)

        logBinding.copyFCM.clicksEventEffect().onEach {
            // Copies whatever the field shows now, so pressing it before the ids are revealed
            // copies the layout's existing text.
            context?.let { ctx ->
                logBinding.fcm.text?.let { _ -> clipboardHelper.copyToClipboard(ctx, logBinding.fcm.text.toString()) }
            }
        }.launchIn(lifecycleScope)

        logBinding.copyJpush.clicksEventEffect().onEach {
            context?.let { ctx ->
                logBinding.jpush.text?.let { _ -> clipboardHelper.copyToClipboard(ctx, logBinding.jpush.text.toString()) }
            }
        }.launchIn(lifecycleScope)

        logBinding.copyEngageLab.clicksEventEffect().onEach {
            context?.let { ctx ->
                logBinding.engageLab.text?.let { _ -> clipboardHelper.copyToClipboard(ctx, logBinding.engageLab.text.toString()) }
            }
        }.launchIn(lifecycleScope)

        return logBinding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(true)
        // The size is set here because the dialog window exists by onStart.
        dialog?.window?.setLayout(width, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        private const val KEY_CONTENT = "KEY_CONTENT"
        /**
         * The content is stored in the arguments, so it survives when the system recreates the
         * fragment.
         */
        fun newInstance(content: String) =
            LogDialogFragment().apply {
                arguments = bundleOf(KEY_CONTENT to content)
            }
    }
}
