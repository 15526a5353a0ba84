/*
 * Service that, on a start intent with action "b", loads the stored download record by id on a new
 * thread. It then fires the record's start trackers and fetches the file; if that succeeds, it
 * fires the success trackers and opens the system installer for the file. Each start runs on its
 * own thread and stops the service with its own startId.
 */
package com.prilador.sdk;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;

import org.json.JSONArray;

/**
 * Started with action "b" and a record id: downloads the record's app with its download trackers,
 * then hands the file to the system installer.
 */
public class DownloadService extends Service {
	public class DownloadBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new DownloadBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null && "b".equals(intent.getStringExtra("action"))) {
			// Defaults to -1 when the extra is missing; getRecord then decides, and a null record
			// ends the download without output.
			final long id = intent.getLongExtra("id", -1);
			new Thread(() -> {
				download(id);
				// stopSelf(startId) stops the service only if no newer start has arrived, so one
				// finished download does not cut short another.
				stopSelf(startId);
			}).start();
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted, and an
		// unfinished download is not resumed.
		return START_NOT_STICKY;
	}

	private void download(long id) {
		try {
			AppInfo.init(this);
			Record record = DatabaseUtils.getRecord(this, id);
			if (record == null) {
				return;
			}
			track(record.getStartTracks());
			// Naming the file by the MD5 of its URL maps the same URL to the same file name every
			// time.
			String name = MD5.getMD5(record.getUrl()) + ".apk";
			if (DownLoadUtil.downloadFile(name, record.getSize(), record.getUrl())) {
				track(record.getDownloadSuccessTracks());
				startActivity(new Intent(Intent.ACTION_VIEW)
						.setDataAndType(Uri.fromFile(DownLoadUtil.getFile(name)), "application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch (Exception e) {
			SDKLog.log("DownloadService", "download of record " + id + " failed: " + e);
		}
	}

	/**
	 * The trackers are stored as a JSON array string. A malformed string throws, which ends the
	 * whole download in the catch in download.
	 */
	private static void track(String tracks) throws Exception {
		JSONArray urls = new JSONArray(tracks);
		for (int i = 0; i < urls.length(); i++) {
			// No callback is passed, so the answer is dropped and failures only reach the log.
			HttpUtil.get(urls.getString(i), 0, new ClickParser(), null);
		}
	}
}
