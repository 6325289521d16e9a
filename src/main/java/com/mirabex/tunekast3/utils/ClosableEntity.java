package com.mirabex.tunekast3.utils;

/**
 * Something that can tell whether it was closed, so late work aimed at it can be dropped.
 */
public interface ClosableEntity {
	boolean isClosed();
}
