/*
 * Launches the app at its splash activity and checks the splash image, the stored launch version
 * and the first tracker log lines. It then checks that the main menu replaces the splash after
 * three seconds.
 */
package com.dranolia.dranolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashShowsForThreeSecondsThenMainMenuOpens() {
		final Device device = new Device().open(MainLauncher.class);
		assertNotNull(device.find("gfx/backgrounds/splash.png"));
		assertEquals(1, RuntimeEnvironment.getApplication()
				.getSharedPreferences("MainLauncher", Context.MODE_PRIVATE).getInt("last.launched.version", -1));
		// The first "Tracker" log line carries both the screen view and the session start.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("screen=MainLauncher"));
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("session=start"));

		// 2.9 s is still within the splash; 0.2 s more passes the three seconds.
		device.advance(2.9f);
		assertTrue(device.current() instanceof MainLauncher);
		device.advance(0.2f);
		assertTrue(device.current() instanceof MainMenu);
	}
}
