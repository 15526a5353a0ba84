/*
 * Tests RuleManage's two checks. canShow enforces each slot's interval and hourly limit as stored
 * in AdPrefs and records each request it allows. isValid matches comma-separated include and
 * exclude package lists against the installed packages.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.utils.AdPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleManageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final RuleManage rules = RuleManage.getInstance();

	@Test
	public void aSlotKeepsItsIntervalAndItsHourlyLimit() {
		AdPrefs prefs = AdPrefs.getInstance(app);
		prefs.setRequestInterval("banner", 60);
		// With a 60 second interval the first call passes and records a time, the second within
		// the interval is refused, and another slot is unaffected.
		assertTrue(rules.canShow(app, "banner"));
		assertFalse(rules.canShow(app, "banner"));
		assertTrue(rules.canShow(app, "video"));

		prefs.setRequestInterval("banner", 0);
		prefs.setRequestLimit("banner", 2);
		// The banner call that passed earlier already recorded a time, so this call makes two
		// within the hour and the next one is refused.
		assertTrue(rules.canShow(app, "banner"));
		assertFalse(rules.canShow(app, "banner"));
		// Replacing the history with one time from 3601 seconds ago leaves none within the hour,
		// so the next call passes.
		prefs.setRequestTimes("banner", String.valueOf(System.currentTimeMillis() - 3601 * 1000L));
		assertTrue(rules.canShow(app, "banner"));
	}

	@Test
	public void aPackageRuleNeedsAnIncludedAndNoExcludedPackage() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(app.getPackageManager()).installPackage(installed);
		// With 0 as the last argument the rule passes although an excluded package is installed;
		// with 1 it needs an installed included package and no installed excluded one.
		assertTrue(rules.isValid(app, "com.example.absent", "com.example.installed", 0));
		assertTrue(rules.isValid(app, "com.example.absent,com.example.installed", "", 1));
		assertFalse(rules.isValid(app, "com.example.absent", "", 1));
		assertFalse(rules.isValid(app, "", "com.example.absent,com.example.installed", 1));
	}
}
