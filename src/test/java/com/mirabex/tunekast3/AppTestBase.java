package com.mirabex.tunekast3;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.controllers.ObjectManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import station.StationServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: the station stand-in on a free port, the app pointed at it, and audio that
 * lasts AUDIO_MS under Robolectric's MediaPlayer.
 */
public abstract class AppTestBase {
	public static final int AUDIO_MS = 60000;

	protected StationServer station;
	protected android.app.Application app;

	@Before
	public void startStation() throws Exception {
		station = new StationServer(Paths.get("stubs/station/data"), 0);
		app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("station_url", station.url("profile.json")).commit();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
	}

	@After
	public void stopStation() {
		get(ObjectManager.class).finalization();
		station.stop();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected <T> T get(Class<T> type) {
		return RoboGuice.getInjector(app).getInstance(type);
	}

	/** The device knows this location from an enabled GPS. */
	protected void locate(double lat, double lon) {
		LocationManager manager = app.getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** Runs the main looper until the condition holds; work from other threads arrives meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("Timed out waiting for " + what);
	}

	/** Waits for the threads of this name to end. */
	public static void threadsEnd(String name) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!thread.getName().equals(name)) continue;
			thread.join(3000);
			assertFalse(name + " still runs", thread.isAlive());
		}
	}

	/** The texts of all TextViews under the view, joined by '|'. */
	public static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
