package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.parsers.TrafficMasterJsonParser;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic playback state of the audio engine: single reports and "play all".
 */
public class TrafficHelper {

	/** Told when the traffic audio needs the screen redrawn or has stopped. */
	public interface AudioCompleteListener {
		void onNeedUpdate();

		void onAudioStopped(String id, boolean playAll);
	}

	private final AudioServiceController audioServiceController;
	private final MirabexHttpUtils httpUtils;
	private final List<AudioCompleteListener> listeners = new ArrayList<AudioCompleteListener>();
	private List<TrafficItem> playAllItems = new ArrayList<TrafficItem>();
	private boolean trafficScreen;
	private boolean playAll;
	private Object serviceState;
	private String currentTrafficId;
	private int requestGenerator;

	public TrafficHelper(AudioServiceController audioServiceController, MirabexHttpUtils httpUtils) {
		this.audioServiceController = audioServiceController;
		this.httpUtils = httpUtils;
	}

	/** The profile's traffic URL; null without a stored profile. */
	public String getTrafficUrl() {
		StationProfile profile = audioServiceController.getStationProfile();
		return profile == null ? null : profile.getTrafficUrl();
	}

	/**
	 * Loads the reports and plays them from the first; onStarted runs once the first is asked to
	 * play. A load that updateRequestGenerator made stale is dropped; a failed or empty one tells
	 * the listeners that the audio stopped.
	 */
	public void startPlayAll(final HandlerWrapper handlerWrapper, final Runnable onStarted) {
		final int request = updateRequestGenerator();
		loadTraffic(httpUtils, getTrafficUrl(), handlerWrapper, new RunnableWithParams<TrafficMaster>() {
			@Override
			public void run() {
				TrafficMaster loaded = getParam();
				if (request != requestGenerator) return;
				if (loaded == null || loaded.getItems().isEmpty()) {
					onAudioStopped();
					return;
				}
				playAllItems = loaded.getItems();
				TrafficItem first = playAllItems.get(0);
				audioServiceController.playTraffic(true, first.getId(), first.getAudioUrl());
				onStarted.run();
			}
		});
	}

	/** Off the UI thread: posts the callback with the traffic document, or with null on failure. */
	public static void loadTraffic(final MirabexHttpUtils httpUtils, final String url, final HandlerWrapper handlerWrapper,
			final RunnableWithParams<TrafficMaster> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TrafficMaster master = null;
				try {
					master = new TrafficMasterJsonParser().parse(httpUtils.get(url), url);
				} catch (Exception e) {
					LogFactory.get().e(TrafficHelper.class, "Fail to load traffic " + url, e);
				}
				callback.setParam(master);
				handlerWrapper.post(callback);
			}
		}, "TrafficLoad").start();
	}

	/** The report after the current one in the play-all list; null when none is left. */
	public TrafficItem getNextPlayAllItem() {
		for (int i = 0; i < playAllItems.size() - 1; i++) {
			if (playAllItems.get(i).getId().equals(currentTrafficId)) return playAllItems.get(i + 1);
		}
		return null;
	}

	/** Makes every pending play-all load stale; returns the new request number. */
	public synchronized int updateRequestGenerator() {
		return ++requestGenerator;
	}

	public void registerListener(AudioCompleteListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void unregisterListener(AudioCompleteListener listener) {
		listeners.remove(listener);
	}

	public void onNeedUpdate() {
		for (AudioCompleteListener listener : new ArrayList<AudioCompleteListener>(listeners)) listener.onNeedUpdate();
	}

	public void onAudioStopped() {
		for (AudioCompleteListener listener : new ArrayList<AudioCompleteListener>(listeners)) {
			listener.onAudioStopped(currentTrafficId, playAll);
		}
	}

	public boolean isTrafficScreen() {
		return trafficScreen;
	}

	public void setTrafficScreen(boolean trafficScreen) {
		this.trafficScreen = trafficScreen;
	}

	public boolean isPlayAll() {
		return playAll;
	}

	public void setPlayAll(boolean playAll) {
		this.playAll = playAll;
	}

	/** The player state saved when traffic started, to give back to restoreCurrent. */
	public Object getServiceState() {
		return serviceState;
	}

	public void setServiceState(Object serviceState) {
		this.serviceState = serviceState;
	}

	public String getCurrentTrafficId() {
		return currentTrafficId;
	}

	public void setCurrentTrafficId(String currentTrafficId) {
		this.currentTrafficId = currentTrafficId;
	}
}
