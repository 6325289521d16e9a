package com.mirabex.tunekast3.models;

/**
 * A named entry of the station's navigation and the URL of the screen it opens.
 */
public class MenuItem {
	private String name;
	private String nextScreenUrl;

	public String getName() {
		return name;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}
}
