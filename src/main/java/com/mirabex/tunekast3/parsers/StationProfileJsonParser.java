/*
 * Builds a StationProfile from the profile JSON, making every link absolute against the URL the
 * profile was loaded from. The name and streamUrl keys are required and throw JSONException when
 * absent; every other key may be missing and then gives null.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.StationProfile;

import org.json.JSONException;
import org.json.JSONObject;

import static com.mirabex.tunekast3.utils.MirabexHttpUtils.resolve;

/**
 * Parses the station profile; its links are made absolute against the profile's URL.
 */
public class StationProfileJsonParser {

	public StationProfile parse(String json, String url) throws JSONException {
		JSONObject object = new JSONObject(json);
		StationProfile profile = new StationProfile();
		// getString throws when name is missing, so a profile without a name is never built.
		profile.setName(object.getString("name"));
		profile.setLogoUrl(resolve(url, object.optString("logoUrl", null)));
		// An MD5 is not a link, so it is stored without resolve.
		profile.setLogoMd5(object.optString("logoMd5", null));
		profile.setIconUrl(resolve(url, object.optString("iconUrl", null)));
		profile.setWebSiteUrl(resolve(url, object.optString("webSiteUrl", null)));
		profile.setStreamUrl(resolve(url, object.getString("streamUrl")));
		profile.setPreRollUrl(resolve(url, object.optString("preRollUrl", null)));
		profile.setTrafficUrl(resolve(url, object.optString("trafficUrl", null)));
		profile.setWeatherUrl(resolve(url, object.optString("weatherUrl", null)));
		profile.setPodcastsUrl(resolve(url, object.optString("podcastsUrl", null)));
		profile.setBreakingNewsUrl(resolve(url, object.optString("breakingNewsUrl", null)));
		profile.setCurrentPlayingUrl(resolve(url, object.optString("currentPlayingUrl", null)));
		return profile;
	}
}
