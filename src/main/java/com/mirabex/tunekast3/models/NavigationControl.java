package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's navigation: its menu entries.
 */
public class NavigationControl {
	private final List<MenuItem> items = new ArrayList<MenuItem>();

	/** Null when no entry has this name. */
	public MenuItem findByName(String name) {
		for (MenuItem item : items) {
			if (name.equals(item.getName())) return item;
		}
		return null;
	}
}
