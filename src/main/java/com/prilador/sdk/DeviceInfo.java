/*
 * Builds the device description JSON that ad requests send, and offers small date and file
 * helpers. deviceJson stays null and densityDpi stays 0 until init has run with a context.
 */
package com.prilador.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.prilador.sdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** The device as ad requests describe it, and the SDK's file helpers. */
public class DeviceInfo {
	public static JSONObject deviceJson;
	public static int densityDpi;

	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Stored on its own before the JSON is built, so it is set even if building the JSON
		// fails.
		densityDpi = metrics.densityDpi;
		try {
			JSONObject json = new JSONObject();
			json.put("os", "android");
			json.put("osv", Build.VERSION.RELEASE);
			json.put("make", Build.MANUFACTURER);
			json.put("model", Build.MODEL);
			json.put("sw", metrics.widthPixels);
			json.put("sh", metrics.heightPixels);
			json.put("dpi", densityDpi);
			json.put("lang", Locale.getDefault().getLanguage());
			// Assigned only after every put succeeds, so a JSONException leaves the earlier value
			// in place.
			deviceJson = json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Today as yyyyMMdd. */
	public static int getDay() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. For example, month index 2, day 5 of year Y
		// gives Y*10000 + 3*100 + 5, which is Y followed by 0305.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** The file's text, or "" when it can't be read. */
	public static String readFile(File file) {
		try {
			// A missing file throws FileNotFoundException, which is an IOException, so it also
			// yields the empty string.
			return Utils.readStream(new FileInputStream(file));
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeFile(File file, String text) {
		// Try-with-resources closes the stream even when the write fails. The file is overwritten,
		// not appended to, and errors are only printed.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
