package com.ae.portal;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the config's demo games for the floating menu. release() drops the instance, so the next
 * getInstance() starts empty.
 */
public class AppConfig {

	private static AppConfig instance;
	private final List<JsonElement> demoGameList = new ArrayList<>();

	private AppConfig() {}

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public List<JsonElement> getDemoGameList() {
		return demoGameList;
	}

	public void clear() {
		demoGameList.clear();
	}

	public void release() {
		synchronized (AppConfig.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
