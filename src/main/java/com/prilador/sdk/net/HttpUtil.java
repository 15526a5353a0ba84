/*
 * Runs GET and POST requests on a shared cached thread pool. Each request reads the body through
 * open, parses it with the given Parser, and stores the result or NETWORK_ERR in a TaskEntity with
 * the caller's task id. A given callback is called on the main thread; with no callback, nothing
 * reports back. open itself is synchronous, for callers already on a background thread.
 */
package com.prilador.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;

/**
 * Runs HTTP requests on worker threads; the parsed answer, or the error, reaches the callback on
 * the main thread as a TaskEntity carrying the caller's task id.
 */
public class HttpUtil {
	/** Turns a response body into the task's result. */
	public interface Parser {
		Object parse(String body) throws Exception;
	}

	/**
	 * A cached pool reuses idle threads and creates new ones as needed, so concurrent tracker
	 * requests do not queue behind each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void get(String url, int taskId, Parser parser, TaskEntity.TaskCallback callback) {
		request(url, null, taskId, parser, callback);
	}

	public static void post(String url, HttpEntity body, int taskId, Parser parser, TaskEntity.TaskCallback callback) {
		request(url, body, taskId, parser, callback);
	}

	/** Sends the request (a POST when there is a body) on the caller's thread; the body of an HTTP 200 answer. */
	public static InputStream open(String url, HttpEntity body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 15 s timeouts for connecting and for reading; a timeout surfaces as an IOException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// A body makes the request a POST, through setDoOutput, and is always labelled as UTF-8
		// JSON.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			body.writeTo(connection.getOutputStream());
		}
		int status = connection.getResponseCode();
		// Any status other than 200, for example 204 or 404, becomes an IOException, so a parser
		// only ever sees 200 bodies.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + status);
		}
		return connection.getInputStream();
	}

	private static void request(final String url, final HttpEntity body, int taskId, final Parser parser,
			final TaskEntity.TaskCallback callback) {
		final TaskEntity task = new TaskEntity();
		task.taskId = taskId;
		executor.execute(() -> {
			try {
				// Reading and parsing both run on the worker thread; an exception from open, the
				// read or the parser lands in the catch.
				task.result = parser.parse(Utils.readStream(open(url, body)));
			} catch (Exception e) {
				SDKLog.log("HttpUtil", url + " failed: " + e);
				// Every failure, including a parse error, is reported as NETWORK_ERR, and result
				// then stays null.
				task.error = ErrorCode.NETWORK_ERR;
			}
			if (callback != null) {
				// The callback is picked by error alone: null means success.
				new Handler(Looper.getMainLooper()).post(() -> {
					if (task.error == null) {
						callback.onTaskSuccess(task);
					} else {
						callback.onTaskFailed(task);
					}
				});
			}
		});
	}
}
