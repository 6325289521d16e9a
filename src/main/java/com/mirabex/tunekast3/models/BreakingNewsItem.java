/*
 * Data holder for one breaking news item: id, audio address, image address with its MD5 text, and
 * the text lines shown. Fields start null except lines, which starts empty.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One breaking news item: its audio and what the now-playing block shows while it plays.
 */
public class BreakingNewsItem {
	private String id;
	private String audioUrl;
	private String imageUrl;
	private String imageMd5;
	private List<String> lines = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageMd5() {
		return imageMd5;
	}

	public void setImageMd5(String imageMd5) {
		this.imageMd5 = imageMd5;
	}

	/**
	 * Returns the list itself, not a copy, so callers fill it by adding to it; there is no setter.
	 */
	public List<String> getLines() {
		return lines;
	}

	@Override
	public String toString() {
		return "BreakingNewsItem{id=" + id + ", audioUrl=" + audioUrl + ", lines=" + lines + "}";
	}
}
