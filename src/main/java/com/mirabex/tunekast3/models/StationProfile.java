/*
 * Carries the station profile that StationProfileJsonParser builds, and is serializable so it can
 * be stored or passed on as a whole. Apart from the name and the logo MD5, every field is a URL
 * the parser has made absolute against the profile's own URL. CurrentMasterModelAdapter reads
 * currentPlayingUrl as the address it polls.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The station's profile document: its name, art and the URLs of its other documents.
 */
public class StationProfile implements Serializable {
	/**
	 * Fixed at 1, so serialized profiles keep loading as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name and streamUrl are required: the parser throws JSONException when either is missing.
	 * Every other field is null when its key is absent.
	 */
	private String name;
	private String logoUrl;
	/**
	 * Kept as given; unlike the URL fields it is not resolved.
	 */
	private String logoMd5;
	private String iconUrl;
	private String webSiteUrl;
	private String streamUrl;
	private String preRollUrl;
	/**
	 * Links to the station's other documents; each is null when the profile leaves it out.
	 */
	private String trafficUrl;
	private String weatherUrl;
	private String podcastsUrl;
	private String breakingNewsUrl;
	private String currentPlayingUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public void setLogoMd5(String logoMd5) {
		this.logoMd5 = logoMd5;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getPreRollUrl() {
		return preRollUrl;
	}

	public void setPreRollUrl(String preRollUrl) {
		this.preRollUrl = preRollUrl;
	}

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}

	public String getWeatherUrl() {
		return weatherUrl;
	}

	public void setWeatherUrl(String weatherUrl) {
		this.weatherUrl = weatherUrl;
	}

	public String getPodcastsUrl() {
		return podcastsUrl;
	}

	public void setPodcastsUrl(String podcastsUrl) {
		this.podcastsUrl = podcastsUrl;
	}

	public String getBreakingNewsUrl() {
		return breakingNewsUrl;
	}

	public void setBreakingNewsUrl(String breakingNewsUrl) {
		this.breakingNewsUrl = breakingNewsUrl;
	}

	public String getCurrentPlayingUrl() {
		return currentPlayingUrl;
	}

	public void setCurrentPlayingUrl(String currentPlayingUrl) {
		this.currentPlayingUrl = currentPlayingUrl;
	}
}
