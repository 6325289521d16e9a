/*
 * Stand-in for the ad service behind AdMarvelFactory (not rebuilt): it only logs the calls.
 */
package com.mirabex.tunekast3.utils.ads;

import com.axhive.logging.LogFactory;

public class AdMarvelFactory {
	public void uninitializeAdMarvelView() {
		LogFactory.get().i(AdMarvelFactory.class, "uninitializeAdMarvelView");
	}
}
