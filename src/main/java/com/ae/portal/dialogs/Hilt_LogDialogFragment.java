/*
 * On attach, sets LogDialogFragment's five helper fields to new instances. The injected flag keeps
 * a fragment that attaches again from getting new helpers.
 */
package com.ae.portal.dialogs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.ae.common.firebase.FirebaseHelper;
import com.ae.portal.common.engagelab.EngageLabHelper;
import com.ae.portal.common.jpush.JPushHelper;
import com.ae.portal.utils.ClickedEventCollector;
import com.ae.portal.utils.ClipboardHelper;

/**
 * Written in place of the base class that Hilt's processor generates: it injects
 * LogDialogFragment's fields when the fragment attaches.
 */
public abstract class Hilt_LogDialogFragment extends DialogFragment {

	private boolean injected = false;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Runs after super.onAttach, so the fields are set before the fragment's onCreate.
		inject();
	}

	protected void inject() {
		// Each fragment instance gets its own helpers; none are shared between dialogs.
		if (!injected) {
			injected = true;
			LogDialogFragment instance = (LogDialogFragment) this;
			instance.firebaseHelper = new FirebaseHelper();
			instance.jPushHelper = new JPushHelper();
			instance.engageLabHelper = new EngageLabHelper();
			instance.clickedEventCollector = new ClickedEventCollector();
			instance.clipboardHelper = new ClipboardHelper();
		}
	}
}
