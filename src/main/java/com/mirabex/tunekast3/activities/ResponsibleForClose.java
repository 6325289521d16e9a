package com.mirabex.tunekast3.activities;

/**
 * A screen that closes itself in its own way, such as with an animation.
 */
public interface ResponsibleForClose {
	void closeActivity();
}
