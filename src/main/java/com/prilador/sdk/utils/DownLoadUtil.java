/*
 * Fetches a URL into a named file under AppInfo.cacheDir, writing first to a ".part" sibling and
 * giving it the final name only after the whole body was copied and its length checked.
 */
package com.prilador.sdk.utils;

import com.prilador.sdk.AppInfo;
import com.prilador.sdk.net.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;

/** Downloads files into the app's cache dir, under names that callers give. */
public class DownLoadUtil {
	public static File getFile(String name) {
		return new File(AppInfo.cacheDir, name);
	}

	/**
	 * Downloads url into the cached file name; true once the file is there whole. A file that
	 * already has the given size is not fetched again. Runs on the caller's thread.
	 */
	public static boolean downloadFile(String name, long size, String url) {
		File file = getFile(name);
		// A complete earlier download skips the network entirely.
		if (file.exists() && file.length() == size) {
			return true;
		}
		File part = new File(file.getPath() + ".part");
		try {
			Utils.copy(HttpUtil.open(url, null), new FileOutputStream(part));
			// A size of 0 or less accepts any length; otherwise, for example, size 4096 with a
			// 4000-byte part returns false without renaming.
			return (size <= 0 || part.length() == size) && part.renameTo(file);
		} catch (Exception e) {
			SDKLog.log("DownLoadUtil", "download failed: " + url + " " + e);
			// Removes the partial file so the next attempt starts from scratch.
			part.delete();
			return false;
		}
	}
}
