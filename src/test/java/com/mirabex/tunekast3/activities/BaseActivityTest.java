/*
 * Robolectric tests of behaviour that CarActivity and MainActivity share: broadcasts that close a
 * named activity class or quit every activity, receivers held by BroadcastManager that follow the
 * activity's pause and resume, location tracking gated by a preference, and a debug menu that
 * shares the log. send posts a real broadcast and drains the main looper. sendAsOnDevice skips the
 * system and calls each matching receiver in an activity's BroadcastManager group directly. Each
 * test builds fresh activities with Robolectric.buildActivity and checks isFinishing or the shadow
 * application's state.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Menu;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.BroadcastManager.ManagedBroadcast;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends AppTestBase {
	/**
	 * Counts deliveries to the receiver that checkReceivers adds; it is reset there because one
	 * test calls checkReceivers twice.
	 */
	private int pings;

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Broadcast delivery is queued on the main looper, so it has to be drained before any
		// assertion sees the receivers' effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Host part: Robolectric hands every receiver the sender's context; a device hands it the activity it belongs to. */
	private void sendAsOnDevice(String activityName, Activity... activities) {
		// The target class travels in the "activity" extra, and the receivers compare it against
		// that string.
		Intent intent = new Intent(BaseActivity.CLOSE_ANOTHER_COPY_ACTIVITIES).putExtra("activity", activityName);
		for (Activity activity : activities) {
			// Only this activity's BroadcastManager group is walked, so an activity not passed in
			// never hears the close request.
			SparseArray<ManagedBroadcast> receivers = get(BroadcastManager.class).getOrCreateGroup(activity).getBroadcasts();
			for (int i = 0; i < receivers.size(); i++) {
				if (receivers.valueAt(i).getIntentFilter().matchAction(intent.getAction())) {
					receivers.valueAt(i).getReceiver().onReceive(activity, intent);
				}
			}
		}
	}

	@Test
	public void quitFinishesBothKindsAndCloseAnotherCopyOnlyTheNamedClass() {
		CarActivity car = Robolectric.buildActivity(CarActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Class.toString() yields "class " plus the full name. Only MainActivity matches, so main
		// finishes and car keeps running.
		sendAsOnDevice(MainActivity.class.toString(), car, main);
		assertTrue(main.isFinishing());
		assertFalse(car.isFinishing());
		// getName() lacks the "class " prefix, so it matches nothing and car stays open; the next
		// line's toString() form does close it.
		sendAsOnDevice(CarActivity.class.getName(), car);
		assertFalse(car.isFinishing());
		sendAsOnDevice(CarActivity.class.toString(), car);
		assertTrue(car.isFinishing());

		// Fresh instances are needed because both earlier ones are already finishing.
		car = Robolectric.buildActivity(CarActivity.class).setup().get();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		send(BaseActivityGroup.QUIT_FROM_ALL_ACTIVITIES);
		assertTrue(car.isFinishing() && main.isFinishing());
	}

	@Test
	public void receiversStopOnPauseAndGoOnFinish() {
		checkReceivers(Robolectric.buildActivity(CarActivity.class).setup());
		checkReceivers(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/**
	 * Adds a counting "test.PING" receiver, then traces the count: resumed gives 1, paused stays
	 * 1, resumed again gives 2, and after finish plus pause it stays 2.
	 */
	private void checkReceivers(ActivityController<? extends Activity> controller) {
		pings = 0;
		Activity activity = controller.get();
		get(BroadcastManager.class).getOrCreateBroadcast(activity, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pings++;
			}
		}, "test.PING");
		// Runs one pause/resume cycle after the receiver is added, so the first counted ping
		// arrives after a resume, as every later one does.
		controller.pause().resume();
		send("test.PING");
		controller.pause();
		send("test.PING");
		assertEquals(1, pings);
		controller.resume();
		send("test.PING");
		assertEquals(2, pings);

		// The activity finishes before the pause, and the last assertion checks that the group's
		// quit receiver is no longer registered with the application.
		activity.finish();
		controller.pause();
		send("test.PING");
		assertEquals(2, pings);
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction(BaseActivity.QUIT_FROM_ALL_ACTIVITIES)));
	}

	@Test
	public void locationIsFollowedOnlyWhenThePreferenceAllowsIt() {
		// Permission is granted and GPS is enabled, so only the preference still off explains why
		// CarActivity adds no listener.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildActivity(CarActivity.class).setup();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		get(LocationProvider.class).stop();
		// commit() writes synchronously, so the preference is in place before MainActivity starts.
		prefs().edit().putBoolean(app.getString(R.string.pref_location_service), true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void debugMenuSharesTheLog() {
		CarActivity car = Robolectric.buildActivity(CarActivity.class).setup().get();
		Menu menu = new RoboMenu(car);
		// With DEBUG_LOG off, the activity returns false and adds no item.
		assertFalse(car.onCreateOptionsMenu(menu));
		assertEquals(0, menu.size());

		Application.DEBUG_LOG = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals("Send log", menu.getItem(0).getTitle().toString());
		get(SmartLog.class).i("line to share");
		// Selecting "Send log" starts a chooser that wraps an ACTION_SEND whose text holds the log
		// line, prefixed "I: " by i().
		assertTrue(main.onOptionsItemSelected(menu.getItem(0)));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("I: line to share"));
	}
}
