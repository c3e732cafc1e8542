/*
 * Shows LogDialogFragment with the given content in the activity's fragment manager under a fixed
 * tag.
 */
package com.ae.portal.dialogs

import androidx.fragment.app.FragmentActivity
import javax.inject.Inject

class DialogsNavigator @Inject constructor(private val activity: FragmentActivity) {

    fun showLogDialog(content: String) {
        LogDialogFragment.newInstance(content).show(activity.supportFragmentManager, "LogDialogFragment")
    }
}
