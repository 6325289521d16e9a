/*
 * Drives the app on the host under Robolectric and prints each stage instead of asserting it. Each
 * activity is built from the intent the previous one started: launcher, then splash, then main
 * screen. The profile the splash saved is read back through StorageDAO. Once the main screen is
 * torn down, a CarHeadUnit browses and plays the media service. Each wait goes through waitFor,
 * which idles the main looper, so results from background loads arrive before the next read.
 */
package com.mirabex.tunekast3;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.AutoTestActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.CarHeadUnit;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the host's part only. Starts the launcher and, like a car head unit,
 * binds the media service, all against the station stand-in, and prints what they show. Not part
 * of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner extends AppTestBase {

	/**
	 * Like texts, but a view that is not VISIBLE yields an empty string for its whole subtree, so
	 * the printout holds only the text that can be seen.
	 */
	private static String visibleTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		// The instanceof test sits in the loop condition, so a view that is not a group runs zero
		// iterations.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	@Test
	public void run() {
		System.out.println("== Station stand-in: " + station.url("profile.json"));
		AutoTestActivity launcher = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
		System.out.println("== Launcher opened " + splashIntent.getComponent().getShortClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		Intent[] mainIntent = new Intent[1];
		waitFor("main screen", () -> (mainIntent[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// Reads the profile from the files folder, where it is stored under StationProfile's class
		// name; false selects that store, not the temp one.
		StationProfile profile = (StationProfile) get(StorageDAO.class).restoreDataWithParam(StationProfile.class, false);
		System.out.println("== Splash loaded the profile of \"" + profile.getName() + "\" and opened "
				+ mainIntent[0].getComponent().getShortClassName());

		ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, mainIntent[0]).setup();
		MainActivity main = mainScreen.get();
		ImageView logo = main.findViewById(R.id.station_image_view);
		waitFor("station logo", () -> logo.getDrawable() != null);
		waitFor("now playing", () -> texts(main.findViewById(R.id.current_master_container)).length() > 1);
		Drawable logoImage = logo.getDrawable();
		System.out.println("== Main screen");
		System.out.println("   station logo: " + logoImage.getIntrinsicWidth() + "x" + logoImage.getIntrinsicHeight()
				+ " from " + profile.getLogoUrl());
		System.out.println("   player bar: " + visibleTexts(main.findViewById(R.id.main_player)));
		System.out.println("   now playing: " + texts(main.findViewById(R.id.current_master_container)));

		// the phone app is closed (its playing radio button would pulse for ever on the host)
		mainScreen.pause().stop().destroy();
		CarHeadUnit car = new CarHeadUnit(app).start();
		List<String> listings = car.browse("0:Root");
		System.out.println("== Media service (as a car head unit sees it)");
		// The list is read afresh on each poll, and only its last entry is checked against the
		// "Stream" prefix.
		waitFor("loaded menu", () -> listings.get(listings.size() - 1).startsWith("Stream"));
		System.out.println("   root listing: " + listings.get(listings.size() - 1));
		System.out.println("   session: " + car.shows() + "  (state 2 = paused, 3 = playing)");
		car.play("10:Stream");
		// The prefix keeps the space, so only the exact state number matches, not a longer number
		// that begins with the same digit.
		waitFor("stream playing", () -> car.shows().startsWith(PlaybackState.STATE_PLAYING + " "));
		System.out.println("   after playing the stream, the session shows: " + car.shows());
		// Ends playback before the base class's @After tears down the object manager and the
		// station server.
		car.stop();
	}
}
