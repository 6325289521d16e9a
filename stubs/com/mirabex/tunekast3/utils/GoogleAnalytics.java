/*
 * Stand-in for the analytics service behind GoogleAnalytics (not rebuilt): it only logs the calls.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

public class GoogleAnalytics {
	public static void start(Context context) {
		LogFactory.get().i(GoogleAnalytics.class, "start " + context);
	}

	public static void stop(Context context) {
		LogFactory.get().i(GoogleAnalytics.class, "stop " + context);
	}

	public static void sendEvent(Context context, String event) {
		LogFactory.get().i(GoogleAnalytics.class, "event " + event);
	}
}
