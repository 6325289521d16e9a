/*
 * Stand-in for the crash and usage reporting service behind HockeyAppHelper (not rebuilt): it
 * only logs the calls.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.axhive.logging.LogFactory;

public class HockeyAppHelper {
	private void log(String call, Activity activity) {
		LogFactory.get().i(HockeyAppHelper.class, call + " " + activity);
	}

	public void doOnCreate(Activity activity) {
		log("doOnCreate", activity);
	}

	public void doStartUsageTracking(Activity activity) {
		log("doStartUsageTracking", activity);
	}

	public void doStopUsageTracking(Activity activity) {
		log("doStopUsageTracking", activity);
	}

	public void onPause(Activity activity) {
		log("onPause", activity);
	}

	public void onResume(Activity activity) {
		log("onResume", activity);
	}
}
