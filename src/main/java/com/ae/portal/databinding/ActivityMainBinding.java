/*
 * Inflates activity_main and keeps each of its views found by id. getRoot is the view for the
 * screen to show.
 */
package com.ae.portal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ae.portal.DraggableImageView;
import com.ae.portal.R;

/**
 * Written in place of the view binding that the Android build generates for activity_main.xml.
 */
public final class ActivityMainBinding {
	@NonNull
	private final FrameLayout rootView;
	@NonNull
	public final FrameLayout webviewHost;
	@NonNull
	public final WebView webview;
	@NonNull
	public final TextView statusText;
	@NonNull
	public final DraggableImageView imgDrag;
	@NonNull
	public final DraggableImageView imgDrag2;
	@NonNull
	public final ProgressBar webviewProgress;

	private ActivityMainBinding(@NonNull View root) {
		// The layout's root element must be a FrameLayout, or this cast throws.
		rootView = (FrameLayout) root;
		webviewHost = root.findViewById(R.id.webviewHost);
		webview = root.findViewById(R.id.webview);
		statusText = root.findViewById(R.id.statusText);
		imgDrag = root.findViewById(R.id.imgDrag);
		imgDrag2 = root.findViewById(R.id.imgDrag2);
		webviewProgress = root.findViewById(R.id.webviewProgress);
	}

	@NonNull
	public FrameLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
		// Inflated without a parent; the caller attaches the root view itself.
		return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
	}
}
