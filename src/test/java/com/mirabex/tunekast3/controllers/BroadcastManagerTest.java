/*
 * Checks how BroadcastManager keeps receivers in groups keyed by activity, each with a lifecycle
 * type, and registers or unregisters them per group and type. A receiver appends its one-letter
 * name to heard, and send() broadcasts one action and returns the sorted letters of the receivers
 * that heard it. The second test checks that initialization takes effect only for the ON_CREATE
 * initializer and that dispose clears it.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.controllers.BroadcastManager.ManagedBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.mirabex.tunekast3.controllers.BroadcastManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastManagerTest extends AppTestBase {
	private final StringBuilder heard = new StringBuilder();

	private BroadcastReceiver receiver(String name) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.append(name);
			}
		};
	}

	/**
	 * Sorting the letters makes the result independent of the order in which receivers are called.
	 */
	private String send() {
		heard.setLength(0);
		app.sendBroadcast(new Intent("test.PING"));
		shadowOf(Looper.getMainLooper()).idle();
		char[] names = heard.toString().toCharArray();
		java.util.Arrays.sort(names);
		return new String(names);
	}

	@Test
	public void receiversAreGroupedPerActivityAndStartedOrStoppedByType() {
		BroadcastManager manager = new BroadcastManager();
		Activity first = Robolectric.buildActivity(Activity.class).get();
		Activity second = Robolectric.buildActivity(Activity.class).get();
		BroadcastReceiver a = receiver("a");
		ManagedBroadcast pauseResume = manager.getOrCreateBroadcast(first, a, "test.PING");
		// an existing entry wins: the other filter and type are ignored
		assertSame(pauseResume, manager.getOrCreateBroadcast(first, a, new IntentFilter("test.OTHER"), TYPE_MANUAL));
		// A create/destroy receiver is registered by hand here, so it hears broadcasts before any
		// group is started.
		manager.getOrCreateBroadcast(first, receiver("b"), "test.PING", TYPE_CREATE_DESTROY).register();
		manager.getOrCreateBroadcast(second, receiver("c"), "test.PING", TYPE_PAUSE_RESUME);
		assertEquals("b", send());

		// Starting the first activity's pause/resume group registers a, which was created without
		// a type.
		manager.startReceivers(first, TYPE_PAUSE_RESUME);
		assertEquals("ab", send());
		// register() and unregister() return false when the receiver is already in that state.
		assertFalse(pauseResume.register());
		manager.stopReceivers(first, TYPE_PAUSE_RESUME);
		assertEquals("b", send());
		assertFalse(pauseResume.unregister());
		manager.registerIfExist(first, a);
		manager.startReceivers(second, TYPE_PAUSE_RESUME);
		assertEquals("abc", send());

		// Removing a group unregisters its receivers and forgets them, so a later start for that
		// activity registers nothing.
		manager.removeGroup(first);
		assertEquals("c", send());
		assertNull(manager.getReceiver(first, a));
		manager.startReceivers(first, TYPE_PAUSE_RESUME);
		// dispose unregisters every receiver still held, here c.
		manager.dispose();
		assertEquals("", send());
	}

	@Test
	public void onlyOnCreateInitializes() {
		BroadcastManager manager = new BroadcastManager();
		// The MAIN_ACTIVITY initializer leaves the manager uninitialized; only ON_CREATE sets the
		// flag.
		manager.initialize(app, ObjectManager.Initializer.MAIN_ACTIVITY);
		assertFalse(manager.isInitialized());
		manager.initialize(app, ObjectManager.Initializer.ON_CREATE);
		assertTrue(manager.isInitialized());
		manager.dispose();
		assertFalse(manager.isInitialized());
	}
}
