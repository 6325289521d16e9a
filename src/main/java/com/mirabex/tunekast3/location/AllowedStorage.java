package com.mirabex.tunekast3.location;

/**
 * Where the user's answer to "may the app use your location" is kept.
 */
public interface AllowedStorage {
	void setAllowed(Boolean allowed);

	/** Null when nothing is stored. */
	Boolean getAllowed();
}
