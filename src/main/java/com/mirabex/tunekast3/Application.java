package com.mirabex.tunekast3;

import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;

public class Application extends android.app.Application implements LogFactory.ContextGetter {

	/** Shows the debug menu; the debug_log preference, or the resource when none is stored. */
	public static boolean DEBUG_LOG;

	@Override
	public void onCreate() {
		super.onCreate();
		DEBUG_LOG = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug_log",
				getResources().getBoolean(R.bool.debug_log));
		LogFactory.setContextGetter(this);
	}
}
