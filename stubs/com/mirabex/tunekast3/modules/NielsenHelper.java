/*
 * Stand-in for the audience measurement service behind NielsenHelper (not rebuilt): it only logs
 * the calls.
 */
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

public class NielsenHelper {
	public void play() {
		LogFactory.get().i(NielsenHelper.class, "play");
	}

	public void stop() {
		LogFactory.get().i(NielsenHelper.class, "stop");
	}
}
