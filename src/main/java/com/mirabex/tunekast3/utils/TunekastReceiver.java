package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that remembers whether it is registered, so a repeated register or unregister does
 * nothing.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {
	private boolean registered;

	public synchronized void registerReceiver(Context context, IntentFilter filter) {
		if (!registered) {
			context.registerReceiver(this, filter);
			registered = true;
		}
	}

	public synchronized void unregisterReceiver(Context context) {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}
}
