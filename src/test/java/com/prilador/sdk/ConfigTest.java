/*
 * Tests startup: app, device and location info are gathered, and the configuration is fetched,
 * saved to a file and cached in memory, with AdPrefs' config day keeping a second start on the
 * same day from fetching again. A corrupt saved file must still give way to usable values.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.prilador.sdk.utils.AdPrefs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void startUpGathersInfoAndFetchesTheConfigurationOncePerDay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants coarse location and plants a last known network location so GeoInfo can report
		// latitude 48.85.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

		StandIn.start("config1");
		File config = new File(app.getFilesDir(), "Uniplay/config.cfg");
		// The config day is written once the fetch is done, so the test uses it as the completion
		// signal.
		StandIn.waitFor(() -> AdPrefs.getInstance(app).getConfigDay() == DeviceInfo.getDay());
		// Values are looked up per slot name; an empty slot name reads top-level entries such as
		// "c".
		assertEquals(30, ConfigureModule.getConfig("banner", "intervaltime"));
		assertEquals("acme", ConfigureModule.getConfig("", "c"));
		assertEquals(true, config.isFile());
		assertEquals(app.getPackageName(), AppInfo.infoJson.getString("pkg"));
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, DeviceInfo.deviceJson.getInt("sw"));
		assertEquals(48.85, GeoInfo.geoJson.getDouble("lat"), 1e-9);

		// Counts fetches before a second start on the same day, which must add none.
		int fetches = StandIn.hits("/phone/config.php");
		StandIn.start("config1");
		StandIn.waitFor(() -> true);
		assertEquals(fetches, StandIn.hits("/phone/config.php"));
	}

	@Test
	public void aCorruptSavedConfigurationGivesWayToTheDefaults() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File config = new File(app.getFilesDir(), "Uniplay/config.cfg");
		config.getParentFile().mkdirs();
		// Unparsable JSON sits where the configuration is saved before the SDK starts.
		DeviceInfo.writeFile(config, "{corrupt");
		StandIn.start("config2");
		StandIn.waitFor(() -> AdPrefs.getInstance(app).getConfigDay() == DeviceInfo.getDay());
		assertEquals("acme", ConfigureModule.getConfig("", "c"));
	}
}
