/*
 * Lists the traffic reports in the order the document gives them.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The traffic document: the current reports.
 */
public class TrafficMaster implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The live list: the parser fills it through getItems.
	 */
	private final List<TrafficItem> items = new ArrayList<TrafficItem>();

	public List<TrafficItem> getItems() {
		return items;
	}
}
