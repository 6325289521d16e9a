/*
 * Turns the current-playing JSON into a CurrentMaster: the raw text, the polling time, then one
 * CurrentMasterItem for each entry of items, in order. The two URL fields of each item are made
 * absolute against the document's URL. A missing items array or an entry that is not an object
 * throws JSONException; all per-item keys are optional.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.mirabex.tunekast3.utils.MirabexHttpUtils.resolve;

/**
 * Parses the current-playing document: {pollingTime, items: [{line1, line2, line3, line2Color,
 * line3Color, cellImageUrl, cellImageMd5, cellAtmType, cellAtmUrl, textLines: [..]}]}.
 */
public class CurrentMasterJsonParser {

	public CurrentMaster parse(String json, String url) throws JSONException {
		JSONObject document = new JSONObject(json);
		CurrentMaster master = new CurrentMaster();
		// The raw text is kept because CurrentMasterModelAdapter.isUpdated compares documents by
		// this text.
		master.setContent(json);
		// A missing pollingTime gives 0, which is under 1000 and so turns timed loads off.
		master.setPollingTime(document.optInt("pollingTime", 0));
		JSONArray items = document.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject object = items.getJSONObject(i);
			CurrentMasterItem item = new CurrentMasterItem();
			item.setLine1(object.optString("line1", null));
			item.setLine2(object.optString("line2", null));
			item.setLine3(object.optString("line3", null));
			item.setLine2Color(object.optString("line2Color", null));
			item.setLine3Color(object.optString("line3Color", null));
			item.setCellImageUrl(resolve(url, object.optString("cellImageUrl", null)));
			item.setCellImageMd5(object.optString("cellImageMd5", null));
			item.setCellAtmType(object.optString("cellAtmType", null));
			item.setCellAtmUrl(resolve(url, object.optString("cellAtmUrl", null)));
			// A missing textLines key gives an empty list, not null.
			List<String> lines = new ArrayList<String>();
			JSONArray textLines = object.optJSONArray("textLines");
			for (int j = 0; textLines != null && j < textLines.length(); j++) {
				lines.add(textLines.getString(j));
			}
			item.setTextLines(lines);
			master.addCurrentMasterItem(item);
		}
		return master;
	}
}
