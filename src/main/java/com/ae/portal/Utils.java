/*
 * Static helpers for checking for classes, reading streams, copying, clearing folders and reading
 * build and device names.
 */
package com.ae.portal;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

	public static boolean isClass(String className) {
		try {
			// Catching Throwable makes linkage errors return false as well.
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyFile(is, out);
		// The stream is closed only when the copy succeeds; if the copy throws, the caller keeps
		// the open stream.
		is.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes everything inside dir and keeps dir itself.
	 */
	public static void clearCacheFolder(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				// A folder's contents are deleted first because File.delete fails on a non-empty
				// folder.
				clearCacheFolder(child);
			}
			child.delete();
		}
	}

	public static String getVersion() {
		return BuildConfig.VERSION_NAME;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		int count;
		// The loop stops at end of stream (-1) and also at a read of 0 bytes.
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
	}
}
