/*
 * Shared helpers: one-call gathering of app, device and location info, date formatting,
 * download-link detection, toasts, JSON encoding of URL lists and stream copying. readStream and
 * copy close the streams they are given, so callers hand over ownership of both.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.widget.Toast;

import com.prilador.sdk.AppInfo;
import com.prilador.sdk.DeviceInfo;
import com.prilador.sdk.GeoInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class Utils {
	/** Gathers the app, device and location info that ad requests carry. */
	public static void init(Context context) {
		AppInfo.init(context);
		DeviceInfo.init(context);
		GeoInfo.init(context);
	}

	public static String formatNow(String pattern) {
		// A new SimpleDateFormat per call, since that class is not thread-safe; the default locale
		// shapes names such as months.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/** True for a link that fetches an app package, such as a download script's ?file=app.apk. */
	public static boolean isDownloadUrl(String url) {
		// Matches ".apk" anywhere and in any case, so "…/get?f=App.APK" is true; the root locale
		// keeps lowercasing stable under locales such as Turkish.
		return url.toLowerCase(Locale.ROOT).contains(".apk");
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A list of URLs as one JSON array text, as a record keeps it. */
	public static String listToString(List<String> list) {
		return new JSONArray(list).toString();
	}

	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Always decodes as UTF-8, whatever charset the source used.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Copies the stream to its end and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Declaring both as resources closes them even when a read or write throws.
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[8192];
			// read returns -1 only at end of stream; each pass writes just the n bytes it got,
			// which can be fewer than 8192.
			for (int n; (n = input.read(buffer)) != -1; ) {
				output.write(buffer, 0, n);
			}
		}
	}
}
