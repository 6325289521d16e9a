/*
 * Builds a TrafficMaster with one TrafficItem per entry of items, in document order. Each entry
 * needs id and audioUrl, or JSONException is thrown and no master is returned; the URLs are made
 * absolute against the document's URL.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mirabex.tunekast3.utils.MirabexHttpUtils.resolve;

/**
 * Parses the traffic document: {items: [{id, title, subTitle, audioUrl, imageUrl}]}.
 */
public class TrafficMasterJsonParser {

	public TrafficMaster parse(String json, String url) throws JSONException {
		TrafficMaster master = new TrafficMaster();
		JSONArray items = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject object = items.getJSONObject(i);
			TrafficItem item = new TrafficItem();
			// A missing id throws, so a bad entry fails the whole document rather than being
			// skipped.
			item.setId(object.getString("id"));
			item.setTitle(object.optString("title", null));
			item.setSubTitle(object.optString("subTitle", null));
			item.setAudioUrl(resolve(url, object.getString("audioUrl")));
			item.setImageUrl(resolve(url, object.optString("imageUrl", null)));
			master.getItems().add(item);
		}
		return master;
	}
}
