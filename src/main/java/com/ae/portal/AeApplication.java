/*
 * Application object that sets up networking, analytics, push and optional Zalo support at start,
 * and keeps small pieces of user state in SharedPreferences. onCreate publishes the object through
 * the static instance() accessor, registers per-activity Adjust callbacks, builds the Volley queue
 * and main-thread Handler, and loads playerId and token from the "ae" file into memory. Getters
 * for those two return the in-memory copies, while the other getters read preferences on every
 * call. Before onCreate runs, instance() returns null and getRequestQueue and getHandler return
 * null.
 */
package com.ae.portal;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.ae.common.zalo.ZaloHelper;
import com.ae.portal.common.jpush.JPushHelper;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.androidnetworking.AndroidNetworking;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zing.zalo.zalosdk.oauth.ZaloSDKApplication;

import dagger.hilt.android.HiltAndroidApp;

import java.util.Map;

@HiltAndroidApp
public class AeApplication extends Hilt_AeApplication {

	private static final String TAG = "AeApplication";
	/**
	 * Set in onCreate and cleared in onTerminate; outside that window instance() returns null.
	 */
	private static AeApplication instance;
	private RequestQueue requestQueue;
	private Handler handler;
	/**
	 * In-memory copies that stay empty until onCreate loads them; setPlayerId and setToken update
	 * both the copy and the "ae" file.
	 */
	private String playerId = "";
	private String token = "";
	/**
	 * Built together with the application, but its init(this) runs only in onCreate.
	 */
	private JPushHelper jPushHelper = new JPushHelper();
	public AeApplication() {}

	public static AeApplication instance() {
		return instance;
	}

	/**
	 * Read once in onCreate to decide whether ZaloSDKApplication wraps this application.
	 */
	private ZaloHelper zaloHelper = new ZaloHelper();
	/**
	 * Getters and setters must use the same file names ("ae", "checkSum", "contentLength") and
	 * keys, or stored values become unreachable.
	 */
	public String getAgentId() {
		// Returns "" until setAgentId has stored a value.
		return getSharedPreferences("ae", Context.MODE_PRIVATE)
				.getString("agentId", "");
	}

	public Map<String, String> getCheckSum() {
		// Returns every entry of the "checkSum" file, including the "ec" entry written by
		// setCheckSumNew, cast to a string map without checking value types.
		return (Map<String, String>) getSharedPreferences("checkSum", Context.MODE_PRIVATE)
				.getAll();
	}

	public String getCheckSum(String key) {
		return getSharedPreferences("checkSum", Context.MODE_PRIVATE).getString(key, "");
	}

	public String getCheckSumNew() {
		return getSharedPreferences("checkSum", Context.MODE_PRIVATE)
				.getString("ec", "");
	}

	public int getContentLength(String key) {
		// 0 means no length has been stored for the key.
		return getSharedPreferences("contentLength", Context.MODE_PRIVATE).getInt(key, 0);
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean getIsFirstOpen() {
		// Defaults to true, so a fresh install reports a first open until setIsFirstOpen(false) is
		// stored.
		return getSharedPreferences("ae", Context.MODE_PRIVATE)
				.getBoolean("firstOpen", true);
	}

	public String getPlayerId() {
		return playerId;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public String getToken() {
		return token;
	}
	public String getUAgentId() {
		return getSharedPreferences("ae", Context.MODE_PRIVATE)
				.getString("uagentId", "");
	}

	@Override
	public void onCreate() {
		// The Hilt base class's onCreate runs first, so injection happens before any of the setup
		// below.
		super.onCreate();
		// From here on instance() returns this object, including for code reached from the steps
		// below.
		instance = this;
		// From now on every activity's resume and pause is forwarded to Adjust.
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
		AndroidNetworking.initialize(getApplicationContext());
		// init umeng SDK
		if (Utils.isClass("com.umeng.commonsdk.UMConfigure")) {
			UMConfigure.init(
					this, "", "", UMConfigure.DEVICE_TYPE_PHONE, null);
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
			UMConfigure.setProcessEvent(true);
		}

		// Requests on this queue go through OkHttpStack; callers reach the queue via
		// getRequestQueue.
		requestQueue = Volley.newRequestQueue(this, new OkHttpStack());
		// Work posted to this handler runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		SharedPreferences settings =
				getSharedPreferences("ae", Context.MODE_PRIVATE);
		// Same keys that setPlayerId and setToken write, so both values survive a restart.
		playerId = settings.getString("playerid", "");
		token = settings.getString("token", "");
		StaticResourceHelper.init();
		jPushHelper.init(this);

		if(zaloHelper.isNeedZalo()){
			ZaloSDKApplication.wrap(this);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// After termination instance() returns null again.
		instance = null;
	}

	public void setAgentId(String agentId) {
		getSharedPreferences("ae", Context.MODE_PRIVATE)
				.edit()
				.putString("agentId", agentId)
				.commit();
		// After storing, the primary clipboard is replaced with an empty plain-text clip; a
		// missing clipboard service is skipped and any exception from setPrimaryClip is swallowed.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("", "");
			try {
				clipboard.setPrimaryClip(clip);
			} catch (Exception e) {}

		}
	}

	public void setCheckSum(String key, String checkSum) {
		// commit writes synchronously; its boolean result is ignored.
		getSharedPreferences("checkSum", Context.MODE_PRIVATE).edit()
				.putString(key, checkSum).commit();
	}

	public void setCheckSumNew(String sum) {
		// Unlike the other setters this uses apply: the file write finishes in the background, but
		// reads right after already see the new value.
		getSharedPreferences("checkSum", Context.MODE_PRIVATE)
				.edit()
				.putString("ec", sum)
				.apply();
	}

	public void setContentLength(String key, int length) {
		getSharedPreferences("contentLength", Context.MODE_PRIVATE).edit()
				.putInt(key, length).commit();
	}

	public void setIsFirstOpen(boolean isFirstOpen) {
		getSharedPreferences("ae", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("firstOpen", isFirstOpen)
				.commit();
	}
	public void setPlayerId(String player) {
		// The memory copy changes before the file, so getPlayerId shows the new value even if
		// commit fails.
		this.playerId = player;
		getSharedPreferences("ae", Context.MODE_PRIVATE)
				.edit()
				.putString("playerid", player)
				.commit();
	}

	public void setToken(String token) {
		this.token = token;
		getSharedPreferences("ae", Context.MODE_PRIVATE)
				.edit()
				.putString("token", token)
				.commit();
	}
	public void setUAgentId(String uAgentId) {
		getSharedPreferences("ae", Context.MODE_PRIVATE)
				.edit()
				.putString("uagentId", uAgentId)
				.commit();
		// Same clipboard step as setAgentId: the primary clip is replaced with an empty one, and
		// failures are ignored.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("", "");
			try {
				clipboard.setPrimaryClip(clip);
			} catch (Exception e) {}

		}
	}

	/**
	 * Forwards only activity pause and resume to Adjust; the other callbacks do nothing.
	 */
	public class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

		/**
		 * Private, yet AeApplication can still create it because it is the enclosing class.
		 */
		private AdjustLifecycleCallbacks() {}

		@Override
		public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

		@Override
		public void onActivityDestroyed(@NonNull Activity activity) {}

		@Override
		public void onActivityPaused(@NonNull Activity activity) {
			Adjust.onPause();
		}

		@Override
		public void onActivityResumed(@NonNull Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
		}

		@Override
		public void onActivityStarted(@NonNull Activity activity) {}

		@Override
		public void onActivityStopped(@NonNull Activity activity) {}
	}
}
