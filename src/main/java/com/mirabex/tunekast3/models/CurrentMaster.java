package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The current-playing document: the now-playing pages and how often to poll for a new one.
 */
public class CurrentMaster implements MetadataDrivenModel {
	private List<CurrentMasterItem> currentMasterItems;
	private int pollingTime;
	private boolean needRefresh;
	/** The document's text, which tells whether two loads differ. */
	private String content;

	public void addCurrentMasterItem(CurrentMasterItem item) {
		if (currentMasterItems == null) currentMasterItems = new ArrayList<CurrentMasterItem>();
		currentMasterItems.add(item);
	}

	/** Null until an item is added. */
	public List<CurrentMasterItem> getCurrentMasterItems() {
		return currentMasterItems;
	}

	public int getPollingTime() {
		return pollingTime;
	}

	public void setPollingTime(int pollingTime) {
		this.pollingTime = pollingTime;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
