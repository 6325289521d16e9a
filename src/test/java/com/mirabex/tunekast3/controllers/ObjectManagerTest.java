/*
 * Checks how ObjectManager runs the configure, initialize and dispose steps of registered objects,
 * using fakes that log each call as step letter plus name and throw on one chosen step. The
 * expected logs show the manager calls objects in ascending name order, goes on past an object
 * that throws, and lets a new object replace one registered under the same name. No exception
 * reaches the test, so the manager must catch each step's failure.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.mirabex.tunekast3.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ObjectManagerTest extends AppTestBase {
	private final StringBuilder calls = new StringBuilder();

	/** Records its calls; the failing step throws. */
	private ObjectManager.ManagedObject object(int name, String failOn) {
		return new ObjectManager.ManagedObject() {
			private boolean initialized;

			private void call(String step) {
				calls.append(step).append(name).append(' ');
				if (step.equals(failOn)) throw new IllegalStateException(step);
			}

			public void configure(Context context, Object object) {
				call("c");
			}

			public void initialize(Context context, int initType) {
				call("i");
				initialized = true;
			}

			public void dispose() {
				call("d");
			}

			public boolean isInitialized() {
				return initialized;
			}

			public int getName() {
				return name;
			}
		};
	}

	@Test
	public void objectsRunInNameOrderAndOneFailureStopsNoOther() {
		ObjectManager manager = get(ObjectManager.class);
		manager.register(app, object(7, "d"), 3, null);
		manager.register(app, object(0, "c"), 3, null);
		ObjectManager.ManagedObject ui = object(2, "i");
		manager.register(app, ui, 3, null);
		// Register configures and then initializes at once: object 0 threw in configure, so it got
		// no initialize and stays uninitialized, while i2 threw and register still returned.
		assertEquals("c7 i7 c0 c2 i2 ", calls.toString());
		assertSame(ui, manager.get(2));
		assertFalse(manager.isInitialized(0));

		calls.setLength(0);
		manager.initialization(app, 1);
		manager.finalization();
		// initialization calls every object again in name order 0, 2, 7, including 7, which was
		// already initialized, and i2 throwing does not stop i7.
		assertEquals("i0 i2 i7 d0 d2 d7 ", calls.toString());

		ObjectManager.ManagedObject replacement = object(2, null);
		manager.register(app, replacement, 3, null);
		assertSame(replacement, manager.unregister(2));
		assertNull(manager.unregister(2));
		assertNull(manager.get(2));
		assertFalse(manager.isInitialized(2));
		// Registering null must not throw.
		manager.register(app, null, 3, null);
	}
}
