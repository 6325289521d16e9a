/*
 * Drives CarActivity as it runs inside MainActivity after a car-dock launch. openCarMode loads the
 * station profile, prepares shared objects, puts the audio engine in a paused state and takes
 * CarActivity from MainActivity's LocalActivityManager. touch, tap, drag and doubleTap send
 * MotionEvents to the car_mode_background view, then idle the main looper in small steps so
 * animations and handlers advance. The tests cover tap to toggle the radio, horizontal drags that
 * set the volume, exit sliding out, double tap for weather with an error dialog for each missing
 * precondition, and GPS dialogs that write the location preference.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest extends AppTestBase {
	/**
	 * main, car and controller are set only by openCarMode, so every test calls it first.
	 */
	private MainActivity main;
	private CarActivity car;
	private AudioServiceController controller;

	/** The main screen opened from a car dock, the profile stored and the engine's last state "paused". */
	private void openCarMode() throws Exception {
		ShadowChoreographer.setPaused(true); // else the player bar's endless buffering spin moves the clock on while idling
		SplashActivity.loadStationProfile(app, get(MirabexHttpUtils.class), get(StorageDAO.class));
		// Builds and prepares the shared objects with the same StorageDAO that already holds the
		// loaded profile.
		ObjectManagerHelper.Builder.create(app, get(ObjectManagerHelper.class), 3).setStorageDAO(get(StorageDAO.class)).prepareAll();
		controller = get(AudioServiceController.class);
		// The engine's last state is "paused", so the car screen opens with the "stopped" label.
		controller.updateUi(AudioUiController.PAUSE_RADIO, null);
		Intent dock = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
		// Resolves the dock intent through the package manager and makes it explicit, so the
		// activity built is the one declared for CATEGORY_CAR_DOCK.
		dock.setClassName(app, app.getPackageManager().resolveActivity(dock, 0).activityInfo.name);
		main = Robolectric.buildActivity(MainActivity.class, dock).setup().get();
		// CarActivity is not built on its own: it is the current activity in MainActivity's
		// LocalActivityManager.
		car = (CarActivity) main.getLocalActivityManager().getCurrentActivity();
		idle(1000);
	}

	/** In steps: with the choreographer paused, each idleFor draws one frame, and a pending frame holds the queue. */
	private static void idle(long ms) {
		// Uses 100 steps with a 20 ms floor. idle(1000) runs 10 steps of 100 ms; idle(50) runs
		// steps at t=0, 20 and 40, which is 60 ms in total.
		long step = Math.max(20, ms / 100);
		for (long t = 0; t < ms; t += step) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
	}

	private void touch(int action, float x) {
		// Down time and event time are the same instant, y is fixed at 100 and no meta keys are
		// set, so only the action and x vary.
		long now = SystemClock.uptimeMillis();
		car.findViewById(R.id.car_mode_background).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 100);
		idle(50);
		touch(MotionEvent.ACTION_UP, 100);
		idle(500);
	}

	private void drag(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, from);
		idle(50);
		touch(MotionEvent.ACTION_MOVE, to);
		// MOVE and UP go out with no idle between them, so the gesture is one fast horizontal
		// swipe of (to - from) pixels.
		touch(MotionEvent.ACTION_UP, to);
		idle(500);
	}

	private void doubleTap() {
		// Clears earlier dialogs so message() reports only what this double tap opens, or null.
		ShadowAlertDialog.reset();
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_UP, 100);
		// A 100 ms gap between the two taps keeps them within the double-tap window.
		idle(100);
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_UP, 100);
		idle(500);
	}

	private String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private void waitForMessage(int id) {
		waitFor(app.getString(id), () -> app.getString(id).equals(message()));
	}

	@Test
	public void carModeSlidesOpenFollowsThePlayerTogglesRadioSetsVolumeAndSlidesOut() throws Exception {
		openCarMode();
		View root = car.findViewById(R.id.car_mode_root);
		// The 1000 ms idle at the end of openCarMode has already let the slide-in animation
		// finish.
		assertTrue(root.getAnimation().hasEnded());
		TextView label = car.findViewById(R.id.car_mode_status_label);
		assertEquals(app.getString(R.string.car_mode_status_stopped), label.getText().toString());

		tap();
		assertTrue(controller.isRadioPlaying());
		waitFor("playing", () -> label.getText().toString().equals(app.getString(R.string.car_mode_status_playing)));
		// A reconnect broadcast while playing shows the stream_reconnected toast.
		app.sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
		idle(100);
		assertEquals(app.getString(R.string.stream_reconnected), ShadowToast.getTextOfLatestToast());
		tap();
		assertFalse(controller.isRadioPlaying());
		assertEquals(app.getString(R.string.car_mode_status_stopped), label.getText().toString());

		controller.setVolume(2);
		float width = car.getResources().getDisplayMetrics().widthPixels;
		// Half the screen width adds half the maximum volume. With a maximum of 15, volume goes
		// from 2 to 2 + 7 = 9 by integer division, and the reverse drag brings it back to 2.
		drag(10, 10 + width / 2);
		assertEquals(2 + controller.getMaxVolume() / 2, controller.getVolume());
		drag(10 + width / 2, 10);
		assertEquals(2, controller.getVolume());

		View exit = car.findViewById(R.id.car_mode_exit);
		exit.performClick();
		// A second exit click during the slide-out keeps the same Animation, and CarActivity stays
		// current until the animation ends.
		Animation slideOut = root.getAnimation();
		exit.performClick();
		assertSame(slideOut, root.getAnimation());
		assertSame(car, main.getLocalActivityManager().getCurrentActivity());
		// Once the slide-out ends, the car activity is destroyed, main_root is shown again, and
		// exactly one car-mode-closed broadcast of type "CarMode" was sent.
		idle(1000);
		assertTrue(car.isDestroyed());
		assertNull(main.getLocalActivityManager().getCurrentActivity());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_root).getVisibility());
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.mirabex.SAMPLE_USER.actionCarModeClosed"
				.equals(i.getAction()) && "CarMode".equals(i.getStringExtra("EXTRA_CAR_MODE_TYPE"))).count());
	}

	@Test
	public void doubleTapPlaysWeatherOrSaysWhyNot() throws Exception {
		openCarMode();
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Each step removes one reason for refusal: preference off, then no provider enabled, then
		// no fix, then a fix at 0,0 that the weather service rejects.
		doubleTap();
		assertEquals(app.getString(R.string.gps_disallowed), message());

		prefs().edit().putBoolean(app.getString(R.string.pref_location_service), true).commit();
		doubleTap();
		assertEquals(app.getString(R.string.gps_disabled_all_providers), message());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		doubleTap();
		assertEquals(app.getString(R.string.gps_get_location_problems), message());

		shadowOf(locationManager).simulateLocation(location(0, 0));
		doubleTap();
		waitForMessage(R.string.weather_incorrect_location);

		// Berlin: the weather interrupts the radio, and the radio comes back when the weather ends
		shadowOf(locationManager).simulateLocation(location(52.5, 13.4));
		// The radio is started first so the test can see the weather interrupt it and the radio
		// come back.
		tap();
		doubleTap();
		waitFor("weather", controller::isWeatherAudioPlay);
		assertFalse(controller.isRadioPlaying());
		assertNull(message());
		// Four clip lengths give the weather audio time to end and hand back to the radio.
		idle(4 * AUDIO_MS);
		assertTrue(controller.isRadioPlaying());

		// With the test server stopped, the weather request fails and shows the "service
		// unavailable" dialog.
		station.stop();
		doubleTap();
		waitForMessage(R.string.weather_service_unavalable);
	}

	@Test
	public void gpsDialogsStoreWhatTheirButtonsSay() throws Exception {
		openCarMode();
		String pref = app.getString(R.string.pref_location_service);
		boolean[] answered = new boolean[2];
		car.showEnableGPSDialog(() -> answered[0] = true, () -> answered[1] = true);
		// The negative button, labelled "OK", stores true and runs only the first callback.
		assertEquals("OK", click(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(prefs().getBoolean(pref, false) && answered[0] && !answered[1]);

		car.showEnableGPSDialog(() -> answered[0] = false, () -> answered[1] = true);
		// The positive button, labelled "Don't allow", stores false and runs only the second
		// callback. The first callback would have reset answered[0] to false.
		assertEquals("Don't allow", click(AlertDialog.BUTTON_POSITIVE));
		assertTrue(!prefs().getBoolean(pref, true) && answered[0] && answered[1]);

		prefs().edit().putBoolean(pref, true).commit();
		car.showEnableGPSDialog(null, null);
		// Cancelling the dialog also stores false, even though null callbacks were passed.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(100);
		assertFalse(prefs().getBoolean(pref, true));

		car.showGPSSettingsDialog();
		assertEquals("Settings", click(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	private String click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the label before the click so the returned text is what the button showed.
		String text = dialog.getButton(button).getText().toString();
		dialog.getButton(button).performClick();
		idle(100);
		return text;
	}

	/**
	 * Builds a GPS fix stamped with the current wall-clock time.
	 */
	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
