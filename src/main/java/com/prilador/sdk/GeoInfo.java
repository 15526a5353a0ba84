/*
 * Fills geoJson with latitude, longitude and accuracy from the network provider's last known fix.
 * It does so only when the configuration value enablelbs is Boolean true and coarse location is
 * granted; otherwise geoJson becomes an empty object.
 */
package com.prilador.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's last known location for ad requests, where the configuration enables it and the app may read it. */
public class GeoInfo {
	public static JSONObject geoJson = new JSONObject();

	public static void init(Context context) {
		JSONObject json = new JSONObject();
		try {
			// Boolean.TRUE.equals is false for null or any non-Boolean value, so a missing setting
			// leaves location off.
			if (Boolean.TRUE.equals(ConfigureModule.getConfig("", "enablelbs"))
					&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					json.put("lat", location.getLatitude());
					json.put("lon", location.getLongitude());
					json.put("acc", location.getAccuracy());
				}
			}
		} catch (JSONException | SecurityException e) {
			e.printStackTrace();
		}
		// Always replaced, so coordinates from an earlier call are dropped; a failure part-way
		// keeps only the keys put before it.
		geoJson = json;
	}
}
