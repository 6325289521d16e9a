/*
 * Stand-in for the analytics service behind ComScoreHelper (not rebuilt): it only logs the calls.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.axhive.logging.LogFactory;

public class ComScoreHelper {
	public void onPause(Activity activity) {
		LogFactory.get().i(ComScoreHelper.class, "onPause " + activity);
	}

	public void onResume(Activity activity) {
		LogFactory.get().i(ComScoreHelper.class, "onResume " + activity);
	}
}
