/*
 * Tests the stop modes of BlankActivityForBackgroundTests. open passes a stop type and a timeout
 * in milliseconds as extras. labels joins the two text views through texts(), and the expected
 * strings show each text ending in "|". waitFor polls until the activity counts down or finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.mirabex.tunekast3.activities.BlankActivityForBackgroundTests.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityForBackgroundTestsTest extends AppTestBase {

	/**
	 * The extras go on the launching intent, so setup() runs onCreate with them already present.
	 */
	private BlankActivityForBackgroundTests open(int stopType, int timeout) {
		Intent intent = new Intent(app, BlankActivityForBackgroundTests.class).putExtra(EXTRA_STOP_TYPE, stopType)
				.putExtra(EXTRA_STOP_TIMEOUT, timeout);
		return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup().get();
	}

	@Test
	public void givenTimeoutCountsDownInSecondsAndFinishes() {
		// 2500 ms shows as 2 seconds, so the display drops the fraction. It then counts down to 1
		// before finishing with a toast.
		BlankActivityForBackgroundTests blank = open(STOP_TYPE_BY_TIMEOUT, 2500);
		assertEquals("Called for timer (2)|Activity will stop after : 2 sec|", labels(blank));
		waitFor("one second less", () -> labels(blank).endsWith(": 1 sec|"));
		assertFalse(blank.isFinishing());
		waitFor("finish", blank::isFinishing);
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherStopTypes() {
		BlankActivityForBackgroundTests byBroadcast = open(STOP_TYPE_BY_BROADCAST, 1000);
		// The broadcast stop type fills neither label, and only BROADCAST_ACTION_STOP finishes the
		// activity.
		assertEquals("||", labels(byBroadcast));
		// the countdown stops once less than half a second is left: 1500 finishes on the first tick
		BlankActivityForBackgroundTests blank = open(STOP_TYPE_BY_TIMEOUT, 1500);
		waitFor("finish", blank::isFinishing);
		assertEquals("Called for timer (1)|Activity will stop after : 1 sec|", labels(blank));
		assertFalse(byBroadcast.isFinishing());
		app.sendBroadcast(new Intent(BROADCAST_ACTION_STOP));
		waitFor("stop broadcast", byBroadcast::isFinishing);

		// A timeout of 0 with the default stop type shows the default of 30 seconds.
		BlankActivityForBackgroundTests byDefault = open(STOP_TYPE_BY_DEFAULT_TIMEOUT, 0);
		assertEquals("Called for default timer (30)|Activity will stop after : 30 sec|", labels(byDefault));
		ReflectionHelpers.callInstanceMethod(byDefault, "cancelTimer"); // its 30 s would outlive the test
	}

	/**
	 * Concatenates both labels so one string check covers the call-type text and the countdown
	 * text.
	 */
	private static String labels(BlankActivityForBackgroundTests blank) {
		return texts(blank.findViewById(R.id.call_type_text)) + texts(blank.findViewById(R.id.additional_text_view));
	}
}
