/*
 * Polls the current-playing document for the polling controller. Load fetches and parses it on a
 * new thread and reports through the callback. isUpdated decides whether the new result must be
 * shown. Both metadata fields are only stored here for the controller, and the breaking-news JSON
 * is only held.
 */
package com.mirabex.tunekast3.polling;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.CurrentMasterJsonParser;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.net.SocketTimeoutException;

/**
 * Loads the station's current-playing document.
 */
public class CurrentMasterModelAdapter implements MetadataDrivenModelAdapter<CurrentMaster> {
	private final MirabexHttpUtils httpUtils;
	private final StationProfile profile;
	/**
	 * Volatile because the loading thread and the UI thread may both read and write these fields.
	 */
	private volatile String metadata;
	private volatile boolean hasMetadata;
	private volatile String currentBreakingNewsJSON;

	public CurrentMasterModelAdapter(MirabexHttpUtils httpUtils, StationProfile profile) {
		this.httpUtils = httpUtils;
		this.profile = profile;
	}

	@Override
	public int getPollingTime(CurrentMaster model) {
		// Before the first load there is no model, so 0 is returned, which turns timed loads off.
		return model == null ? 0 : model.getPollingTime();
	}

	@Override
	public String getPollingUrl(CurrentMaster model) {
		// Always the profile's URL, whatever the model says.
		return profile.getCurrentPlayingUrl();
	}

	/** Loads off the caller's thread; the callback runs on the loading thread. */
	@Override
	public void load(final String url, int caseOfLoading, final DataCallback<CurrentMaster> callback) {
		// A new thread per call, so overlapping calls run in parallel and their callbacks can
		// arrive in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CurrentMaster master;
				try {
					master = new CurrentMasterJsonParser().parse(httpUtils.get(url), url);
				} catch (SocketTimeoutException e) {
					callback.onTimeout(e);
					return;
				} catch (Exception e) {
					callback.onError(e);
					return;
				}
				// Called outside the try, so an exception thrown by onReady is not reported again
				// as onError.
				callback.onReady(master);
			}
		}, "CurrentMasterLoad").start();
	}

	/** A new document counts when nothing is shown, a refresh was asked for or its text differs. */
	@Override
	public boolean isUpdated(CurrentMaster oldModel, CurrentMaster newModel) {
		// For example, a first load (old null) counts, and an old model marked needRefresh counts
		// even when the text is the same; otherwise only a change in the raw JSON text counts.
		return oldModel == null || oldModel.isNeedRefresh()
				|| !TextUtils.equals(oldModel.getContent(), newModel.getContent());
	}

	@Override
	public void loadAdditionalContent(CurrentMaster model, int caseOfLoading, Runnable onLoaded) {
		// This document has no additional content, so the callback runs at once on the caller's
		// thread.
		onLoaded.run();
	}

	@Override
	public String getMetadata() {
		return metadata;
	}

	@Override
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	@Override
	public boolean hasMetadata() {
		return hasMetadata;
	}

	@Override
	public void setHasMetadata(boolean hasMetadata) {
		this.hasMetadata = hasMetadata;
	}

	public String getCurrentBreakingNewsJSON() {
		return currentBreakingNewsJSON;
	}

	public void setCurrentBreakingNewsJSON(String currentBreakingNewsJSON) {
		this.currentBreakingNewsJSON = currentBreakingNewsJSON;
	}
}
