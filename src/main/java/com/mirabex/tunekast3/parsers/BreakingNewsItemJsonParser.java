package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one breaking news item: {id, audioUrl, imageUrl, imageMd5, lines: [..]}.
 */
public class BreakingNewsItemJsonParser {

	/** Never null: text that is not an item gives an empty item. */
	public BreakingNewsItem parse(String json) {
		BreakingNewsItem item = new BreakingNewsItem();
		try {
			JSONObject object = new JSONObject(json);
			item.setId(object.optString("id", null));
			item.setAudioUrl(object.optString("audioUrl", null));
			item.setImageUrl(object.optString("imageUrl", null));
			item.setImageMd5(object.optString("imageMd5", null));
			JSONArray lines = object.optJSONArray("lines");
			for (int i = 0; lines != null && i < lines.length(); i++) {
				item.getLines().add(lines.getString(i));
			}
		} catch (JSONException | NullPointerException e) {
			LogFactory.get().e(BreakingNewsItemJsonParser.class, "Fail to parse breaking news: " + json, e);
		}
		return item;
	}
}
