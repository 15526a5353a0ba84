/*
 * Tests what a tapped ad does. StandIn.click makes a banner's web view start loading the ad link;
 * the tests then check the click tracking hit and either the AdActivity opened on that link or,
 * for an .apk link, the stored download Record, a DownloadService run, its tracking hits, the
 * cached file and the install intent. Services are driven by hand with Robolectric and awaited
 * through stopSelf.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prilador.sdk.example.ExampleActivity;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {
	@Test
	public void aClickReportsAndOpensTheLandingPage() throws Exception {
		ExampleActivity example = StandIn.start("click1").get();
		String link = clickBanner(example);
		// Click tracking URLs use the id pattern "<appId>-banner-".
		StandIn.waitForHit("/track/click/click1-banner-");

		Intent intent = shadowOf(example).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(link, intent.getStringExtra("url"));
		// Building AdActivity from the same intent must put a WebView first in its content and
		// load the link.
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(link, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aDownloadAdSavesItsRecordAndDownloadsTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExampleActivity example = StandIn.start("apk").get();
		String link = clickBanner(example);
		// The ad id is the last path segment without its four-character ".apk";
		// "…/dl/apk-banner-7.apk" gives "apk-banner-7".
		String id = link.substring(link.lastIndexOf('/') + 1, link.length() - 4);

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// The click passes the stored record's id as the "id" extra, and the record keeps the link
		// as its url.
		Record record = DatabaseUtils.getRecord(app, start.getLongExtra("id", -1));
		assertEquals(link, record.getUrl());
		runDownload(start);
		StandIn.waitForHit("/track/dstart/" + id);
		StandIn.waitForHit("/track/dsucc/" + id);
		// The file is cached under the MD5 of the link plus ".apk" and must hold all 4096 bytes.
		assertEquals(4096, DownLoadUtil.getFile(MD5.getMD5(link) + ".apk").length());
		Intent install = shadowOf(app).getNextStartedActivity();
		// After the download an activity is started whose data is the file's URI.
		assertEquals(Uri.fromFile(DownLoadUtil.getFile(MD5.getMD5(link) + ".apk")), install.getData());
	}

	@Test
	public void aFailedDownloadReportsNoSuccess() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIn.start("apk2");
		Record record = new Record();
		record.setUrl("http://api.adserver.example/missing/app.apk");
		// Track fields hold JSON arrays, as Record expects.
		record.setStartTracks("[\"http://api.adserver.example/track/dstart/missing\"]");
		record.setDownloadSuccessTracks("[\"http://api.adserver.example/track/dsucc/missing\"]");
		long id = DatabaseUtils.insertRecord(app, record);
		// Builds the start intent by hand, with an "action" extra and the inserted id.
		runDownload(new Intent(app, DownloadService.class).putExtra("action", "b").putExtra("id", id));
		StandIn.waitForHit("/track/dstart/missing");
		// The start track fires, but the failed fetch must not reach the download-success track.
		assertEquals(0, StandIn.hits("/track/dsucc/missing"));
	}

	private static String clickBanner(ExampleActivity example) throws Exception {
		StandIn.waitFor(() -> example.events.contains("banner loaded"));
		return StandIn.click(example.banner.currentWebView);
	}

	/**
	 * Creates the service, delivers one start with startId 1, and waits until it calls stopSelf(1)
	 * from its worker.
	 */
	private static void runDownload(Intent start) throws Exception {
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
		service.startCommand(0, 1);
		StandIn.waitFor(() -> shadowOf(service.get()).getStopSelfId() == 1);
	}
}
