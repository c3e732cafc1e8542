/*
 * Inflates the log layout and looks up its title, content, confirm button, and the FCM, JPush and
 * EngageLab groups, each with its text and copy button. The views are found by id in one pass and
 * kept as final fields.
 */
package com.ae.portal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ae.portal.R;

/**
 * Written in place of the view binding that the Android build generates for log.xml.
 */
public final class LogBinding {
	@NonNull
	private final LinearLayout rootView;
	@NonNull
	public final TextView logTitle;
	@NonNull
	public final TextView content;
	@NonNull
	public final Button confirm;
	@NonNull
	public final TextView fcm;
	@NonNull
	public final LinearLayout fcmGroup;
	@NonNull
	public final Button copyFCM;
	@NonNull
	public final TextView jpush;
	@NonNull
	public final LinearLayout jpushGroup;
	@NonNull
	public final Button copyJpush;
	@NonNull
	public final TextView engageLab;
	@NonNull
	public final LinearLayout engageLabGroup;
	@NonNull
	public final Button copyEngageLab;

	private LogBinding(@NonNull View root) {
		// The layout's root element must be a LinearLayout, or this cast throws.
		rootView = (LinearLayout) root;
		logTitle = root.findViewById(R.id.logTitle);
		content = root.findViewById(R.id.content);
		confirm = root.findViewById(R.id.confirm);
		fcm = root.findViewById(R.id.fcm);
		fcmGroup = root.findViewById(R.id.fcmGroup);
		copyFCM = root.findViewById(R.id.copyFCM);
		jpush = root.findViewById(R.id.jpush);
		jpushGroup = root.findViewById(R.id.jpushGroup);
		copyJpush = root.findViewById(R.id.copyJpush);
		engageLab = root.findViewById(R.id.engageLab);
		engageLabGroup = root.findViewById(R.id.engageLabGroup);
		copyEngageLab = root.findViewById(R.id.copyEngageLab);
	}

	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static LogBinding inflate(@NonNull LayoutInflater inflater) {
		// Inflated without a parent, so the dialog that uses it attaches the root.
		return new LogBinding(inflater.inflate(R.layout.log, null, false));
	}
}
