package com.mirabex.tunekast3.polling;

import android.os.Looper;
import android.view.View;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen with the stored station profile. Frames wait for simulated time, so the player's
 * endless animations don't run the clock (and the audio) forward on every idle; run() and until()
 * move time in frame steps.
 */
public abstract class MainScreenTestBase extends AppTestBase {
	protected MainActivity main;

	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	protected MainActivity openMain() throws Exception {
		SplashActivity.loadStationProfile(app, get(MirabexHttpUtils.class), get(StorageDAO.class));
		return main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected View view(int id) {
		return main.findViewById(id);
	}

	protected boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Runs the main looper for ms of simulated time, then a few frames more: a layout pass holds
	 * back posted work until its frame, which is 15 ms away.
	 */
	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Runs frames until the condition holds, at most 10 s of real time. */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			run(0);
			if (condition.getAsBoolean()) return;
		}
		fail("Timed out waiting for " + what);
	}
}
