/*
 * Carries one traffic report as TrafficMasterJsonParser builds it, and is serializable together
 * with TrafficMaster.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One traffic report.
 */
public class TrafficItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Id and audioUrl are required by the parser, which throws when either is missing. Title,
	 * subTitle and imageUrl may be null, and both URLs are absolute.
	 */
	private String id;
	private String title;
	private String subTitle;
	private String audioUrl;
	private String imageUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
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
}
