/*
 * Adds breaking-news handling to metadata-driven polling of the current-playing model. Its own
 * receiver on the metadata-received broadcast turns a breaking-news intent into a one-item
 * CurrentMaster, saves the normal model and shows the news. A breaking-news-finish intent restarts
 * the inherited controller with a forced refresh and restores the saved model. The isStarted flag
 * makes repeated start or finish calls do nothing.
 */
package com.mirabex.tunekast3.polling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.parsers.BreakingNewsItemJsonParser;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class CurrentPlayingPollingController extends MetaDataDrivenPollingController<CurrentMaster> {

	@Inject
	private Context context;
	/**
	 * Keeps start and finish from obtaining or releasing this class's receiver twice.
	 */
	private boolean isStarted = false;
	/**
	 * Normal model saved while news is shown; null otherwise.
	 */
	private CurrentMaster previousCurrentMaster = null;

	public CurrentPlayingPollingController() {
		super();
	}

	@Override
	public void start(Activity activity,
			ModelAdapter<CurrentMaster> modelAdapter,
			UIAdapter<CurrentMaster> uiAdapter, boolean forceRefreshOnStart) {

		if (!isStarted) {
			super.start(activity, modelAdapter, uiAdapter, forceRefreshOnStart);

			// Inherited receivers are set up by super.start; this one is obtained with the
			// pause/resume type rather than create/destroy.
			broadcastManager.getOrCreateBroadcast(activity,
					metadataReceiver, new IntentFilter(MediaPlayerService.METADATA_RECEIVED), BroadcastManager.TYPE_PAUSE_RESUME);
			isStarted = true;
		}
	}

	@Override
	public void finish() {
		if (isStarted) {
			isStarted = false;
			broadcastManager.unregisterIfExist(activity, metadataReceiver);
			super.finish();
		}
	}

	private TunekastReceiver metadataReceiver = new TunekastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra(CurrentMasterFactory.INTENT_TYPE,
					CurrentMasterFactory.INTENT_DEFAULT);

			if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
				// Calls MetaDataDrivenPollingController.finish non-virtually, unregistering the
				// inherited receivers so plain metadata updates are ignored while news shows, and
				// stopping timer polling unless in metadata mode.
				CurrentPlayingPollingController.super.finish();
				String dataJson = intent.getStringExtra(CurrentMasterFactory.INTENT_BREAKING_NEWS_DATA);
				boolean needRefresh = true;

				if (modelAdapter != null) {
					CurrentMasterModelAdapter adapter = (CurrentMasterModelAdapter) modelAdapter;
					// TextUtils.equals treats two nulls as equal; with no adapter the refresh
					// always happens.
					needRefresh = !TextUtils.equals(
							adapter.getCurrentBreakingNewsJSON(), dataJson);
				}

				LogFactory.get().i(CurrentPlayingPollingController.class,
						"needRefresh = " + needRefresh);
				if (needRefresh) {
					// The casts require start to have been given a CurrentMasterModelAdapter;
					// storing the JSON lets a repeat broadcast with the same JSON be skipped.
					if (modelAdapter != null) {
						((CurrentMasterModelAdapter) modelAdapter)
								.setCurrentBreakingNewsJSON(dataJson);
					}

					BreakingNewsItemJsonParser parser = new BreakingNewsItemJsonParser();
					BreakingNewsItem item = parser.parse(dataJson);
					LogFactory
							.get()
							.i(CurrentPlayingPollingController.class,
									"updated breaking news = "
											+ item);

					// translate to CurrentMaster
					CurrentMasterItem breakingMasterItem = new CurrentMasterItem();
					breakingMasterItem.setBreakingNews(true);
					breakingMasterItem.setCellImageUrl(item.getImageUrl());
					breakingMasterItem.setCellImageMd5(item.getImageMd5());
					breakingMasterItem.setTextLines(item.getLines());
					CurrentMaster breakingMaster = new CurrentMaster();
					breakingMaster.addCurrentMasterItem(breakingMasterItem);

					// Saved only for the first news item, so a later news update does not replace
					// the normal model with the earlier news model.
					if (previousCurrentMaster == null)
						previousCurrentMaster = getModel();

					// setModel bumps the model version, so a polling load still in flight is
					// discarded instead of overwriting the news.
					setModel(breakingMaster);

					uiAdapter.updateUI(breakingMaster, new Runnable() {
						public void run() {
						}
					});
				}
			} else if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
				// Re-registers the inherited receivers with forceRefreshOnStart true, so the
				// restored model set below is also marked for refresh by setModel.
				CurrentPlayingPollingController.super.start(activity,
						modelAdapter, uiAdapter, true);

				if (previousCurrentMaster != null) {
					setModel(previousCurrentMaster);
					previousCurrentMaster = null;
				}

				LogFactory.get().i(CurrentPlayingPollingController.class,
						"breaking news finish.");
				getModel().setNeedRefresh(true);
				if (modelAdapter != null) {
					LogFactory.get().i(CurrentPlayingPollingController.class,
							"reseting metadata");
					// Clearing the metadata and news JSON makes the next metadata broadcast count
					// as new and lets the same news show again later.
					modelAdapter.setMetadata(null);
					
					LogFactory.get().i(CurrentPlayingPollingController.class,
							"reseting breaking news json");
					((CurrentMasterModelAdapter) modelAdapter)
							.setCurrentBreakingNewsJSON(null);
				} else
					LogFactory.get().i(CurrentPlayingPollingController.class,
							"modelAdapter = null");
			} else
				LogFactory.get().i(CurrentPlayingPollingController.class,
						"Metadata receiver, receive message, type = " + type + " intent: " + intent);

		}
	};

}
