/*
 * Each registration attaches a global-layout listener to the activity's content view and compares
 * the window's visible frame with the root view's height on every layout pass. The listener is
 * called only when the shown/hidden state changes. A static map ties each listener to its
 * KeyboardUtils, which lets it be detached later.
 */
package com.ae.portal;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells its listeners when the soft keyboard shows or hides: the keyboard is taken as shown when
 * the visible part of the window is less than 85% of its height.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardToggleListener {
		void onToggleSoftKeyboard(boolean isVisible);
	}

	/**
	 * Static and strongly held: a registration keeps its activity's view reachable until it is
	 * removed.
	 */
	private static final Map<SoftKeyboardToggleListener, KeyboardUtils> sListenerMap = new HashMap<>();

	private final View mRootView;
	private final SoftKeyboardToggleListener mCallback;
	private Boolean prevVisible = null;

	private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
		mCallback = listener;
		mRootView = activity.findViewById(android.R.id.content);
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		mRootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = mRootView.getRootView().getHeight();
		// Taken as shown when more than 15% of the height is covered: with a height of 2000 and a
		// visible height of 1500, 500 > 300 gives true.
		boolean isVisible = screenHeight - r.height() > screenHeight * 0.15;
		// prevVisible starts null, so the first layout always reports a state; after that, only
		// changes are reported.
		if (prevVisible == null || isVisible != prevVisible) {
			prevVisible = isVisible;
			mCallback.onToggleSoftKeyboard(isVisible);
		}
	}

	public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
		// Removing first means that adding the same listener again replaces the old registration
		// instead of attaching two layout listeners.
		removeKeyboardToggleListener(listener);
		sListenerMap.put(listener, new KeyboardUtils(activity, listener));
	}

	public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
		KeyboardUtils utils = sListenerMap.remove(listener);
		if (utils != null) {
			utils.mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(utils);
		}
	}

	public static void removeAllKeyboardToggleListeners() {
		for (KeyboardUtils utils : sListenerMap.values()) {
			utils.mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(utils);
		}
		sListenerMap.clear();
	}
}
