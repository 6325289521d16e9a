/*
 * Stand-in for the analytics service behind OmnitureHelper (not rebuilt): it only logs the calls.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.axhive.logging.LogFactory;

public class OmnitureHelper {
	public void onPause(Activity activity) {
		LogFactory.get().i(OmnitureHelper.class, "onPause " + activity);
	}

	public void onResume(Activity activity) {
		LogFactory.get().i(OmnitureHelper.class, "onResume " + activity);
	}
}
