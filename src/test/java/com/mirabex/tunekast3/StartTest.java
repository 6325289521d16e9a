/*
 * Checks the start-up chain against the local station server: the launcher opens the splash and
 * finishes, the splash stores the fetched profile and opens the main screen, and the main screen
 * shows the logo and the now-playing text. Each activity is built from the intent the one before
 * it started. waitFor idles the main looper between checks, so results posted from loader threads
 * arrive before the assertions read them.
 */
package com.mirabex.tunekast3;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.activities.AutoTestActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensSplashThatLoadsTheProfileAndOpensTheMainScreen() {
		AutoTestActivity launcher = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		// The launcher finishes itself once it has handed over to the splash.
		assertTrue(launcher.isFinishing());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		Intent[] mainIntent = new Intent[1];
		waitFor("main screen", () -> (mainIntent[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), mainIntent[0].getComponent().getClassName());
		StationProfile profile = (StationProfile) get(StorageDAO.class).restoreDataWithParam(StationProfile.class, false);
		assertEquals("Sample Station FM", profile.getName());
		// The stream URL is compared with station.url because the server's port is picked freely
		// for each run.
		assertEquals(station.url("audio/stream.wav"), profile.getStreamUrl());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent[0]).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.pause_view_layout).getVisibility());
		ImageView logo = main.findViewById(R.id.station_image_view);
		waitFor("station logo", () -> logo.getDrawable() != null);
		View nowPlaying = main.findViewById(R.id.current_master_container);
		// This passes once any TextView under the container contains the artist name from the
		// server's data, whatever other text it has.
		waitFor("now playing", () -> texts(nowPlaying).contains("Sample Artist"));
	}
}
