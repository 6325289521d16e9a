/*
 * Loads content either on a timer or when the media player service broadcasts new stream metadata.
 * start resets the stored metadata, registers two receivers and starts the inherited timer only
 * when the adapter reports no metadata. The metadata receiver loads whenever a new metadata string
 * arrives. The metadata-enabled receiver switches between the two modes when metadata or a polling
 * time appears or disappears, recording the mode in the adapter's hasMetadata flag, which start
 * and finish read.
 */
package com.mirabex.tunekast3.polling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

public class MetaDataDrivenPollingController<T extends MetadataDrivenModel>
		extends PollingController<T> {

	/**
	 * Load reason for metadata-triggered loads, distinct from the base reasons 1 and 2.
	 */
	public static final int REASON_METADATA = 10;

	@Inject
	protected BroadcastManager broadcastManager;

	/**
	 * start casts the given adapter, so it must implement MetadataDrivenModelAdapter.
	 */
	protected MetadataDrivenModelAdapter<T> modelAdapter;
	protected UIAdapter<T> uiAdapter;

	/**
	 * Last seen has-metadata and has-metadata-with-polling-time values; the enabled receiver acts
	 * only when one changes.
	 */
	protected boolean oldValueHasMetadata, oldValueHasPollTime;

	public MetaDataDrivenPollingController() {
	}

	@Override
	public void start(Activity activity, ModelAdapter<T> modelAdapter,
			final UIAdapter<T> uiAdapter, boolean forceRefreshOnStart) {
		this.modelAdapter = (MetadataDrivenModelAdapter<T>) modelAdapter;
		this.uiAdapter = uiAdapter;
		// The base class needs the adapters for loadContentAndUpdateUI even when its timer is not
		// started.
		setAdapters(modelAdapter, uiAdapter);
		this.forceRefreshOnStart = forceRefreshOnStart;
		this.activity = activity;

		if (modelAdapter != null) {
			LogFactory.get().i(MetaDataDrivenPollingController.class,
					"reseting metadata #2");
			// With no stored metadata, the first metadata broadcast after start always differs and
			// triggers a load.
			this.modelAdapter.setMetadata(null);

			LogFactory.get().i(MetaDataDrivenPollingController.class,
					"reseting breaking news json #2");
		} else
			LogFactory.get().i(MetaDataDrivenPollingController.class,
					"modelAdapter = null #2");

		if (getModel() != null && forceRefreshOnStart)
			getModel().setNeedRefresh(true);

		broadcastManager.getOrCreateBroadcast(activity,
				metadataEnabledReceiver,
				new IntentFilter(MediaPlayerService.METADATA_ENABLED),
				BroadcastManager.TYPE_CREATE_DESTROY).register();

		broadcastManager.getOrCreateBroadcast(activity,
				metadataReceiver,
				new IntentFilter(MediaPlayerService.METADATA_RECEIVED),
				BroadcastManager.TYPE_CREATE_DESTROY).register();

		oldValueHasMetadata = this.modelAdapter.hasMetadata();
		oldValueHasPollTime = this.oldValueHasMetadata
				&& modelAdapter.getPollingTime(getModel()) > 0;
		if (!this.modelAdapter.hasMetadata()) {
			LogFactory.get().i(MetaDataDrivenPollingController.class,
					"start polling");
			// In metadata mode no timer runs; loads come from the metadata receiver.
			super.start(activity, modelAdapter, uiAdapter, forceRefreshOnStart);
		} else {
			if (forceRefreshOnStart) {
				// One-shot timer: after 500 ms it loads once with the force reason, clears the
				// pending flag and cancels itself so its thread ends.
				final Timer timer = new Timer(
						"forceRefreshOnStartMetadataDrivenPollingController");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						LogFactory
								.get()
								.i(MetaDataDrivenPollingController.class,
										"load content on start");
						loadContentAndUpdateUI(PollingController.REASON_FORCE);
						MetaDataDrivenPollingController.this.forceRefreshOnStart = false;
						timer.cancel();
					}
				}, 500);
			}

			LogFactory.get().i(MetaDataDrivenPollingController.class,
					"start with metadata");
		}
	}

	@Override
	public void setModel(T model) {
		// while a forced refresh is pending, the new model is marked for refresh too
		super.setModel(model);
		if (forceRefreshOnStart && model != null)
			model.setNeedRefresh(true);
	}

	@Override
	public void finish() {
		broadcastManager.unregisterIfExist(activity, metadataEnabledReceiver);
		broadcastManager.unregisterIfExist(activity, metadataReceiver);

		// Base finish stops the timer and bumps the model version; in metadata mode no timer was
		// started, so it is skipped.
		if (modelAdapter == null || !modelAdapter.hasMetadata()) {
			LogFactory
					.get()
					.i(MetaDataDrivenPollingController.class, "finish polling");
			super.finish();
		} else
			LogFactory.get()
					.i(MetaDataDrivenPollingController.class,
							"finish with metadata");
	}

	private TunekastReceiver metadataEnabledReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasMetadata = intent.getBooleanExtra(
					MediaPlayerService.METADATA_HAS, false);
			// Example: previously (false, false); metadata with polling time 0 gives (true, false)
			// and switches to metadata mode, while polling time 30000 gives (true, true) and
			// restarts timer polling.
			boolean hasMetadataAndPollTime = (hasMetadata && modelAdapter
					.getPollingTime(getModel()) > 0);

			if (hasMetadata != oldValueHasMetadata
					|| hasMetadataAndPollTime != oldValueHasPollTime) {

				oldValueHasMetadata = hasMetadata;
				oldValueHasPollTime = hasMetadataAndPollTime;

				// Calls PollingController.finish non-virtually, stopping any running timer before
				// the new mode is chosen.
				MetaDataDrivenPollingController.super.finish();
				LogFactory
						.get()
						.i(MetaDataDrivenPollingController.class,
								"metadataEnabled: hasMetadata = "
										+ hasMetadata
										+ ", hasMetadataAndPollTime = "
										+ hasMetadataAndPollTime
										+ ", start update");

				// Only metadata without a polling time uses metadata mode; every other case falls
				// to timer polling below.
				if (hasMetadata && !hasMetadataAndPollTime) {
					modelAdapter.setHasMetadata(true);

					if (forceRefreshOnStart) {
						final Timer timer = new Timer(
								"forceRefreshOnStartMetadataDrivenPollingController");
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								LogFactory
										.get()
										.i(MetaDataDrivenPollingController.class,
												"load content on metadataEnabled event");
								loadContentAndUpdateUI(REASON_METADATA);
								forceRefreshOnStart = false;
								timer.cancel();
							}
						}, 500);
					}

					if (modelAdapter != null) {
						LogFactory.get().i(
								MetaDataDrivenPollingController.class,
								"reseting metadata #3");
						// Clearing the stored metadata makes the next metadata broadcast trigger a
						// load.
						modelAdapter.setMetadata(null);
					} else
						LogFactory.get().i(
								MetaDataDrivenPollingController.class,
								"modelAdapter = null #3");
				} else {
					modelAdapter.setHasMetadata(false);
					// finish above reset isStarted, so base start creates a new timer here.
					MetaDataDrivenPollingController.super.start(activity,
							modelAdapter, uiAdapter, forceRefreshOnStart);
				}
			}
		}
	};

	private TunekastReceiver metadataReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra(CurrentMasterFactory.INTENT_TYPE,
					CurrentMasterFactory.INTENT_DEFAULT);

			// Breaking-news types share this action and are handled by
			// CurrentPlayingPollingController's receiver, so they are not logged here.
			if (type == CurrentMasterFactory.INTENT_DEFAULT) {
				String newMetadata = intent.getStringExtra(MediaPlayerService.METADATA);

				LogFactory
						.get()
						.i(MetaDataDrivenPollingController.class,
								"newMetadata = "
										+ (newMetadata == null ? "<null>"
												: newMetadata)
										+ " currentMetadata = "
										+ (modelAdapter == null ? "<modelAdapter=null>"
												: (modelAdapter.getMetadata() == null ? "<null>"
														: modelAdapter
																.getMetadata())));

				// Null or unchanged strings are ignored, so repeats of the same metadata cause one
				// load.
				if (newMetadata != null
						&& !newMetadata.equals(modelAdapter.getMetadata())) {
					LogFactory.get().i(
							MetaDataDrivenPollingController.class, "update");
					modelAdapter.setMetadata(newMetadata);

					LogFactory
							.get()
							.i(MetaDataDrivenPollingController.class,
									"load content and update UI");
					loadContentAndUpdateUI(REASON_METADATA);
				}
			} else if (type != CurrentMasterFactory.INTENT_BREAKING_NEWS
					&& type != CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH)
				LogFactory.get().i(MetaDataDrivenPollingController.class,
						"Metadata receiver, receive message, type = " + type + " intent: " + intent);
		}
	};
}
