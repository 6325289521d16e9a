package com.mirabex.tunekast3.utils;

/**
 * Told when the app goes to the background and comes back.
 */
public interface Collapsible {
	void onGoBackground();

	void onGoForeground();
}
