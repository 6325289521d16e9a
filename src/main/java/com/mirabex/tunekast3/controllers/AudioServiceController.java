package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceTrafficAudioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.parsers.BreakingNewsItemJsonParser;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The audio engine. One MediaPlayer plays at a time; each of its events goes to the filter of the
 * raw context of the audio that raised it, and the filters decide what the UI hears and what plays
 * next.
 * <p>
 * Raw context: 0 stream, 1 episode, 2 pre-roll ad before the stream, 4 breaking news, 6 weather, 7
 * alarm intro, 8 traffic. Raw state: 0 stopped, 1 playing, 2 buffering, 3 paused. Stopping context:
 * 0 user, 1 end, 2 interrupt, 3 error.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject {

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	public static final int STOP_USER = 0;
	public static final int STOP_END = 1;
	public static final int STOP_INTERRUPT = 2;
	public static final int STOP_ERROR = 3;

	/** How often the shown breaking news item is broadcast again while it plays. */
	public static final int BREAKING_NEWS_UI_PERIOD = 5000;

	private static final int STEP_PREROLL = 0;
	private static final int STEP_NEWS = 1;
	private static final int STEP_STREAM = 2;

	/** The episode a player screen or the car menu asked for. */
	public static class EpisodeInfo {
		private final String episodeId;
		private final String episodeUrl;
		private final String prerollUrl;
		/** 4 preroll playing, 5 play file, 0 no preroll. */
		private int prerollRequest;

		public EpisodeInfo(String episodeId, String episodeUrl, String prerollUrl) {
			this.episodeId = episodeId;
			this.episodeUrl = episodeUrl;
			this.prerollUrl = prerollUrl;
			this.prerollRequest = TextUtils.isEmpty(prerollUrl) ? 0 : 4;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public String getEpisodeUrl() {
			return episodeUrl;
		}

		public String getPrerollUrl() {
			return prerollUrl;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int prerollRequest) {
			this.prerollRequest = prerollRequest;
		}
	}

	/** Holds the id of the episode the service is set to, which callers compare with their ids. */
	public static class MediaServiceFacade {
		private volatile String episodeAudioUrl = "";

		public String getEpisodeAudioUrl() {
			return episodeAudioUrl;
		}

		public void setEpisodeAudioUrl(String episodeAudioUrl) {
			this.episodeAudioUrl = episodeAudioUrl;
		}
	}

	/** What was playing when a state was saved, for restoreCurrent. */
	private static class StoredState {
		private final int context;
		private final int state;

		private StoredState(int context, int state) {
			this.context = context;
			this.state = state;
		}
	}

	@Inject
	private StateController stateController;
	@Inject
	private MirabexHttpUtils httpUtils;
	@Inject
	private LocationProvider locationProvider;
	@Inject
	private NielsenHelper nielsenHelper;

	private StorageDAO storageDAO;
	private Context appContext;
	private Handler mainHandler;
	private boolean initialized;
	private final List<Runnable> readyListeners = new ArrayList<Runnable>();
	private final SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();

	private MediaPlayer player;
	private boolean prepared;
	private volatile int rawContext;
	private volatile int rawState;
	private String currentUrl;
	private String currentUiState;
	private boolean reconnecting;

	private boolean streamInterrupt;
	private int sequenceStep = STEP_PREROLL;
	private int radioRequest;
	private boolean breakingNewsPlaying;
	private final LinkedList<String> pendingNews = new LinkedList<String>();
	private final Set<String> playedNewsIds = new HashSet<String>();
	private Timer breakingNewsTimer;

	private final MediaServiceFacade mediaServiceFacade = new MediaServiceFacade();
	private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null);
	private EpisodeInfo previousEpisodeInfo = episodeInfo;
	private String playingEpisodeId;
	private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

	private WeatherAudio weatherAudio;
	private WeatherAudioListener weatherAudioListener;

	private TrafficHelper trafficHelper;

	private MediaPlayer alarmPlayer;

	@Override
	public void configure(Context context, Object config) {
		if (config instanceof StorageDAO) storageDAO = (StorageDAO) config;
	}

	@Override
	public synchronized void initialize(Context context, int initType) {
		if (initialized) return;
		appContext = context.getApplicationContext();
		mainHandler = new Handler(Looper.getMainLooper());

		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		radioFilter.setNielsenHelper(nielsenHelper);
		MediaServiceFilter[] all = { radioFilter, new MediaServiceEpisodeFilter(this),
				new MediaServiceAdBeforeStreamFilter(this), new MediaServiceBreakingNewsFilter(this),
				new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this),
				new MediaServiceTrafficAudioFilter(this) };
		for (MediaServiceFilter filter : all) filters.put(filter.getFilterContext(), filter);

		initialized = true;
		for (Runnable listener : readyListeners) mainHandler.post(listener);
		readyListeners.clear();
	}

	@Override
	public synchronized void dispose() {
		if (!initialized) return;
		initialized = false;
		radioRequest++;
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		releasePlayer();
		rawState = STATE_STOPPED;
		shutdownAlarm();
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public int getName() {
		return ObjectManager.Names.AUDIO_SERVICE_CONTROLLER;
	}

	/** Runs the listener on the handler once the engine is initialized. */
	public synchronized void isReadyAsync(Runnable readyListener, Handler readyListenerHandler) {
		if (initialized) readyListenerHandler.post(readyListener);
		else readyListeners.add(readyListener);
	}

	// ---------------------------------------------------------------- the player

	private void play(int context, String url, int position) {
		releasePlayer();
		rawContext = context;
		rawState = STATE_BUFFERING;
		currentUrl = url;
		final MediaPlayer mediaPlayer = new MediaPlayer();
		attach(mediaPlayer, context, position);
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			log("Fail to open " + url + ": " + e);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (player == mediaPlayer) onPlayerError(context);
				}
			});
			return;
		}
		dispatchBuffering(context);
	}

	private void attach(final MediaPlayer mediaPlayer, final int context, final int position) {
		player = mediaPlayer;
		prepared = false;
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (player != mp) return;
				prepared = true;
				if (position > 0) mp.seekTo(position);
				mp.start();
				rawState = STATE_PLAYING;
				if (context == 0 && reconnecting) {
					reconnecting = false;
					updateUi(AudioUiController.RECONNECTED_STREAM, null);
				}
				dispatchStart(context);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (player == mp && !mp.isLooping()) stopPlayer(STOP_END);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (player == mp) onPlayerError(context);
				return true;
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (player != mp) return;
				MediaServiceFilter filter = filters.get(context);
				if (filter == null) return;
				if (context == 0) filter.onStreamBuffering(percent);
				else filter.onBufferingPercentNative(percent);
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (player != mp) return false;
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					rawState = STATE_BUFFERING;
					dispatchBuffering(context);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					rawState = STATE_PLAYING;
					dispatchStart(context);
				}
				return false;
			}
		});
	}

	/**
	 * A stream that fails after it played is opened once more; when that fails too the error is
	 * broadcast. Any other failure stops the audio as an error.
	 */
	private void onPlayerError(int context) {
		if (context == 0 && prepared && !reconnecting) {
			log("Stream failed while playing - reconnect");
			reconnecting = true;
			play(0, currentUrl, 0);
			return;
		}
		if (context == 0 && reconnecting) {
			reconnecting = false;
			updateUi(AudioUiController.STREAM_ERROR, null);
		}
		stopPlayer(STOP_ERROR);
	}

	private void releasePlayer() {
		if (player != null) {
			MediaPlayer old = player;
			player = null;
			prepared = false;
			if (old == alarmPlayer) alarmPlayer = null;
			old.release();
		}
	}

	/** Stops the audio that plays, is paused or is buffering, and tells its filter how it stopped. */
	private void stopPlayer(int stoppingContext) {
		if (rawState == STATE_STOPPED) return;
		int position = getEpisodePosition();
		int context = rawContext;
		releasePlayer();
		rawState = STATE_STOPPED;
		dispatchStop(context, stoppingContext, position);
	}

	/** Stops whatever audio is active as an interrupt: another audio takes over. */
	private void interruptCurrent() {
		if (rawContext == 0 && rawState != STATE_STOPPED) radioRequest++;
		stopPlayer(STOP_INTERRUPT);
	}

	private void dispatchBuffering(int context) {
		MediaServiceFilter filter = filters.get(context);
		if (filter == null) return;
		if (context == 0) filter.onBufferingClib();
		else filter.onBufferingNative();
	}

	private void dispatchStart(int context) {
		MediaServiceFilter filter = filters.get(context);
		if (filter == null) return;
		if (context == 0) filter.onStartClib();
		else filter.onStartNative();
	}

	private void dispatchStop(int context, int stoppingContext, int position) {
		MediaServiceFilter filter = filters.get(context);
		if (filter == null) return;
		boolean handled = context == 0 ? filter.onStopClib(stoppingContext) : filter.onStopNative(stoppingContext, position);
		if (!handled) log("Stop not handled by " + filter.getName() + ", stop context " + stoppingContext);
	}

	/** Broadcasts a player state to the screens; the last one is kept for getCurrentUiState. */
	public void updateUi(String action, Bundle extras) {
		currentUiState = action;
		Intent intent = new Intent(action);
		if (extras != null) intent.putExtras(extras);
		appContext.sendBroadcast(intent);
	}

	public String getCurrentUiState() {
		return currentUiState;
	}

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	public Context getAppContext() {
		return appContext;
	}

	public StateController getStateController() {
		return stateController;
	}

	public StationProfile getStationProfile() {
		return storageDAO == null ? null : (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
	}

	// ---------------------------------------------------------------- radio

	/**
	 * Interrupts other audio and runs the start sequence: the pre-roll ad once per run, then the
	 * breaking news not heard yet, then the stream. The news list is loaded first, off the UI
	 * thread, while the radio shows buffering.
	 */
	public void playRadio() {
		interruptCurrent();
		releasePlayer();
		final int request = ++radioRequest;
		sequenceStep = STEP_PREROLL;
		rawContext = 0;
		rawState = STATE_BUFFERING;
		dispatchBuffering(0);

		StationProfile profile = getStationProfile();
		final String newsUrl = profile == null ? null : profile.getBreakingNewsUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> news = loadBreakingNews(newsUrl);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (request != radioRequest || player != null || rawState != STATE_BUFFERING) return;
						pendingNews.clear();
						pendingNews.addAll(news);
						runNextPlay();
					}
				});
			}
		}, "BreakingNewsLoad").start();
	}

	/** The JSON of each news item not heard yet, links made absolute; empty when none or failed. */
	private List<String> loadBreakingNews(String url) {
		List<String> news = new ArrayList<String>();
		if (TextUtils.isEmpty(url)) return news;
		try {
			JSONArray items = new JSONObject(httpUtils.get(url)).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				item.put("audioUrl", MirabexHttpUtils.resolve(url, item.getString("audioUrl")));
				item.put("imageUrl", MirabexHttpUtils.resolve(url, item.optString("imageUrl", null)));
				synchronized (playedNewsIds) {
					if (!playedNewsIds.contains(item.getString("id"))) news.add(item.toString());
				}
			}
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Fail to load breaking news", e);
		}
		return news;
	}

	/**
	 * Plays the next step of the start sequence; once the sequence is through, (re)starts the
	 * stream, as after an interrupt.
	 */
	public void runNextPlay() {
		StationProfile profile = getStationProfile();
		if (profile == null) {
			log("No station profile - nothing to play");
			stopPlayer(STOP_ERROR);
			return;
		}
		if (sequenceStep == STEP_PREROLL) {
			sequenceStep = STEP_NEWS;
			if (!stateController.isAudioAdPlayed() && !TextUtils.isEmpty(profile.getPreRollUrl())) {
				stateController.setProcessingPreRollAudio(true);
				stateController.setAudioAdPlayed(true);
				play(2, profile.getPreRollUrl(), 0);
				return;
			}
		}
		if (sequenceStep == STEP_NEWS) {
			sequenceStep = STEP_STREAM;
			if (!pendingNews.isEmpty()) {
				stateController.setProcessingBreakingNews(true);
				playBreakingNews();
				return;
			}
		}
		play(0, profile.getStreamUrl(), 0);
	}

	public void resetStartSequence() {
		sequenceStep = STEP_PREROLL;
	}

	/** The pre-roll is over; with continueNext the start sequence goes on. */
	public void onPreRollAudioFinished(long time, boolean clicked, boolean continueNext) {
		log("Pre-roll finished at " + time + ", clicked " + clicked);
		stateController.setProcessingPreRollAudio(false);
		if (continueNext) {
			// the filter clears the flag on every stop; an ad that ended or failed counts as played
			stateController.setAudioAdPlayed(true);
			runNextPlay();
		}
	}

	/** Stops the stream family (stream, pre-roll, breaking news) as a user stop. */
	public void pauseRadio() {
		if (!isRadioPlaying()) return;
		radioRequest++;
		if (player != null) {
			stopPlayer(STOP_USER);
		} else {
			rawState = STATE_STOPPED;
			dispatchStop(rawContext, STOP_USER, 0);
		}
	}

	/** Toggles the audio of the current context. */
	public void onPlayPause() {
		switch (rawContext) {
			case 1:
				if (isEpisodePlaying()) pauseEpisode();
				else playEpisode();
				break;
			case 8:
				if (isPlayTraffic()) stopTraffic(false);
				else if (currentUrl != null) playTraffic(trafficHelper().isPlayAll(), trafficHelper().getCurrentTrafficId(), currentUrl);
				break;
			case 6:
			case 7:
				if (rawState != STATE_STOPPED) {
					stopPlayer(STOP_USER);
					break;
				}
			default:
				if (isRadioPlaying()) pauseRadio();
				else playRadio();
		}
	}

	public boolean isRadioPlaying() {
		return isRadioContext() && (rawState == STATE_PLAYING || rawState == STATE_BUFFERING);
	}

	private boolean isRadioContext() {
		return rawContext == 0 || rawContext == 2 || rawContext == 4;
	}

	public boolean isBuffering() {
		return rawState == STATE_BUFFERING;
	}

	public boolean isRadioStopped() {
		return !isRadioContext() || rawState == STATE_STOPPED;
	}

	public boolean isRadioInterrupted() {
		return streamInterrupt;
	}

	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public String getCurrentServiceUrl() {
		return currentUrl;
	}

	/** True while the pre-roll ad or breaking news of the start sequence plays. */
	public boolean isPlayingNotRadio() {
		return (rawContext == 2 || rawContext == 4) && rawState != STATE_STOPPED;
	}

	// ---------------------------------------------------------------- breaking news

	/** Plays the next news item, or finishes the news and goes on when none is left. */
	public void playBreakingNews() {
		String json = pendingNews.poll();
		if (json == null) {
			onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
			return;
		}
		BreakingNewsItem item = new BreakingNewsItemJsonParser().parse(json);
		synchronized (playedNewsIds) {
			playedNewsIds.add(item.getId());
		}
		startTimerForPeriodicallyBreakingNewsUIUpdate(json);
		play(4, item.getAudioUrl(), 0);
	}

	private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate(final String json) {
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		final Timer timer = breakingNewsTimer = new Timer("BreakingNewsUIUpdate");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// sent on the main thread, and never once the item has finished
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (breakingNewsTimer == timer) sendBreakingNewsBroadcast(CurrentMasterFactory.INTENT_BREAKING_NEWS, json);
					}
				});
			}
		}, 0, BREAKING_NEWS_UI_PERIOD);
	}

	public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		if (breakingNewsTimer != null) {
			breakingNewsTimer.cancel();
			breakingNewsTimer = null;
		}
	}

	private void sendBreakingNewsBroadcast(int type, String json) {
		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra(CurrentMasterFactory.INTENT_TYPE, type);
		if (json != null) intent.putExtra(CurrentMasterFactory.INTENT_BREAKING_NEWS_DATA, json);
		appContext.sendBroadcast(intent);
	}

	/** The news is over: the screens get their model back; with continueNext the stream follows. */
	public void onBreakingNewsFinishPlaying(long time, boolean clicked, boolean continueNext) {
		log("Breaking news finished at " + time + ", clicked " + clicked);
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stateController.setProcessingBreakingNews(false);
		breakingNewsPlaying = false;
		sendBreakingNewsBroadcast(CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH, null);
		if (continueNext) runNextPlay();
	}

	public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
		this.breakingNewsPlaying = breakingNewsPlaying;
	}

	// ---------------------------------------------------------------- episodes

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl) {
		previousEpisodeInfo = episodeInfo;
		episodeInfo = new EpisodeInfo(episodeId, episodeUrl, prerollUrl);
		mediaServiceFacade.setEpisodeAudioUrl(episodeId);
	}

	/**
	 * Resumes the paused episode; else interrupts other audio and plays the episode's preroll, or
	 * the file from its saved position.
	 */
	public void playEpisode() {
		if (rawContext == 1 && rawState == STATE_PAUSED && player != null && isEpisodeSame()) {
			player.start();
			rawState = STATE_PLAYING;
			filters.get(1).onResumeNative();
			return;
		}
		interruptCurrent();
		playingEpisodeId = episodeInfo.getEpisodeId();
		if (episodeInfo.getPrerollRequest() == 4) {
			play(1, episodeInfo.getPrerollUrl(), 0);
		} else {
			Integer position = episodePositions.get(episodeInfo.getEpisodeUrl());
			play(1, episodeInfo.getEpisodeUrl(), position == null ? 0 : position);
		}
	}

	public void pauseEpisode() {
		if (rawContext != 1) return;
		if (rawState == STATE_PLAYING && prepared) {
			player.pause();
			rawState = STATE_PAUSED;
			filters.get(1).onPauseNative(player.getCurrentPosition());
		} else if (rawState == STATE_BUFFERING) {
			stopPlayer(STOP_USER);
		}
	}

	public void stopEpisode() {
		if (rawContext == 1) stopPlayer(STOP_USER);
	}

	public void seekPlayingPosition(int position) {
		if (prepared) player.seekTo(position);
	}

	/** The position in ms of the audio in the player; 0 before it is ready. */
	public int getEpisodePosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public int getEpisodeDuration() {
		return prepared ? player.getDuration() : 0;
	}

	/** Keeps the position for the audio that last played, so it resumes there. */
	public void saveLastEpisodePosition(int position) {
		if (currentUrl != null) episodePositions.put(currentUrl, position);
	}

	public boolean isEpisodePlaying() {
		return rawContext == 1 && (rawState == STATE_PLAYING || rawState == STATE_BUFFERING);
	}

	public boolean isEpisodeStopped() {
		return rawContext != 1 || rawState == STATE_STOPPED;
	}

	/** True when the audio in the player belongs to the episode the service is set to. */
	public boolean isEpisodeSame() {
		return rawContext == 1 && playingEpisodeId != null && playingEpisodeId.equalsIgnoreCase(episodeInfo.getEpisodeId());
	}

	public boolean isEpisodeAdComplete() {
		return episodeInfo.getPrerollRequest() != 4;
	}

	// ---------------------------------------------------------------- weather

	/**
	 * Asks the station's weather service for the reports of the current location and plays them.
	 * Every listener call comes on the main thread.
	 */
	public void startWeatherAudio(final WeatherAudioListener listener) {
		weatherAudioListener = listener;
		final LocationPair location = locationProvider.getLatestLocationPair();
		StationProfile profile = getStationProfile();
		if (location == null || profile == null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailReceiveLocation();
				}
			});
			return;
		}
		final String url = profile.getWeatherUrl() + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					answer = new JSONObject(httpUtils.get(url));
				} catch (Exception e) {
					LogFactory.get().e(AudioServiceController.class, "Fail to receive weather", e);
				}
				final JSONObject weather = answer;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (weather == null) {
							listener.onFailReceiveWeather();
						} else if (weather.has("error")) {
							listener.onErrorFromService(weather.optString("error"));
						} else {
							weatherAudio = new WeatherAudio(MirabexHttpUtils.resolve(url, weather.optString("leadAudioUrl", null)),
									MirabexHttpUtils.resolve(url, weather.optString("forecastAudioUrl", null)),
									MirabexHttpUtils.resolve(url, weather.optString("preRollAudioUrl", null)));
							listener.setStoredAudioServiceState(new StoredState(rawContext, rawState));
							interruptCurrent();
							rawContext = 6;
							continuePlayAudioWeather();
						}
					}
				});
			}
		}, "WeatherLoad").start();
	}

	/** Plays the next part of the weather report: lead, forecast, then the pre-roll if given. */
	public void continuePlayAudioWeather() {
		if (!weatherAudio.isLeadAudioStarted()) {
			weatherAudio.setLeadAudioStarted(true);
			play(6, weatherAudio.getLeadAudioUrl(), 0);
		} else if (!weatherAudio.isForecastAudioStarted()) {
			weatherAudio.setForecastAudioStarted(true);
			play(6, weatherAudio.getForecastAudioUrl(), 0);
		} else if (!weatherAudio.isPreRollAudioStarted()) {
			weatherAudio.setPreRollAudioStarted(true);
			if (!TextUtils.isEmpty(weatherAudio.getPreRollAudioUrl())) {
				play(6, weatherAudio.getPreRollAudioUrl(), 0);
			} else if (weatherAudioListener != null) {
				weatherAudioListener.onAudioStopped();
				weatherAudioListener.setStoredAudioServiceState(null);
			}
		}
	}

	public WeatherAudio getWeatherAudio() {
		return weatherAudio;
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	public boolean isWeatherAudioPlay() {
		return rawContext == 6 && rawState != STATE_STOPPED;
	}

	/** A user stop, which the weather filter only logs, so the screens are told here. */
	public void stopWeatherAudio() {
		if (rawContext == 6 && rawState != STATE_STOPPED) {
			stopPlayer(STOP_USER);
			updateUi(AudioUiController.PAUSE_RADIO, null);
		}
	}

	/** Plays again what was playing when the state was saved; null or a stopped state does nothing. */
	public void restoreCurrent(Object data) {
		if (!(data instanceof StoredState)) return;
		StoredState stored = (StoredState) data;
		if (stored.state != STATE_PLAYING && stored.state != STATE_BUFFERING) return;
		if (stored.context == 1) playEpisode();
		else if (stored.context == 0 || stored.context == 2 || stored.context == 4) playRadio();
	}

	// ---------------------------------------------------------------- traffic

	public TrafficHelper getTrafficHelper() {
		return trafficHelper();
	}

	private synchronized TrafficHelper trafficHelper() {
		if (trafficHelper == null) trafficHelper = new TrafficHelper(this, httpUtils);
		return trafficHelper;
	}

	/** Plays one traffic report; the state before traffic is saved for when traffic ends. */
	public void playTraffic(boolean playAll, String id, String url) {
		if (rawContext != 8) trafficHelper().setServiceState(new StoredState(rawContext, rawState));
		trafficHelper().setPlayAll(playAll);
		trafficHelper().setCurrentTrafficId(id);
		interruptCurrent();
		play(8, url, 0);
	}

	/** Stops traffic audio: as an interrupt when another report follows, else as a user stop. */
	public void stopTraffic(boolean interrupt) {
		if (rawContext == 8) stopPlayer(interrupt ? STOP_INTERRUPT : STOP_USER);
	}

	public boolean isPlayTraffic() {
		return rawContext == 8 && (rawState == STATE_PLAYING || rawState == STATE_BUFFERING);
	}

	// ---------------------------------------------------------------- alarm

	/** Loads the alarm sound (an asset path or a URI); onPrepared runs when it can play. */
	public void prepareAlarm(String uri, boolean fromAssets, final Runnable onPrepared) {
		shutdownAlarm();
		alarmPlayer = new MediaPlayer();
		alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (onPrepared != null) onPrepared.run();
			}
		});
		try {
			if (fromAssets) {
				AssetFileDescriptor descriptor = appContext.getAssets().openFd(uri);
				alarmPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				alarmPlayer.setDataSource(appContext, Uri.parse(uri));
			}
			alarmPlayer.prepareAsync();
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Fail to prepare alarm " + uri, e);
		}
	}

	public void setAlarmVolume(float volume) {
		if (alarmPlayer != null) alarmPlayer.setVolume(volume, volume);
	}

	/** Plays the alarm once as the alarm intro (context 7); the radio follows. */
	public void playAlarmOnce() {
		if (alarmPlayer == null) return;
		MediaPlayer alarm = alarmPlayer;
		interruptCurrent();
		releasePlayer();
		alarmPlayer = alarm;
		attach(alarm, 7, 0);
		prepared = true;
		rawContext = 7;
		currentUrl = null;
		alarm.setLooping(false);
		alarm.start();
		rawState = STATE_PLAYING;
		dispatchStart(7);
	}

	/** Plays the alarm over and over, beside the engine, until stopPlayAlarm. */
	public void playAlarmLoop() {
		if (alarmPlayer == null) return;
		alarmPlayer.setLooping(true);
		alarmPlayer.start();
	}

	public void stopPlayAlarm() {
		if (alarmPlayer == null) return;
		if (alarmPlayer == player) {
			stopPlayer(STOP_USER);
		} else if (alarmPlayer.isPlaying()) {
			alarmPlayer.pause();
			alarmPlayer.seekTo(0);
		}
	}

	public void shutdownAlarm() {
		if (alarmPlayer == null) return;
		if (alarmPlayer == player) {
			stopPlayer(STOP_USER);
		} else {
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	/** The alarm intro is over (or failed): the radio starts. */
	public void continueAlarmIntro(boolean error) {
		log("Alarm intro finished, error " + error);
		playRadio();
	}

	// ---------------------------------------------------------------- volume

	private AudioManager audioManager() {
		return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getVolume() {
		return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMaxVolume() {
		return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/** Sets the music volume, kept within 0 and the maximum. */
	public void setVolume(int volume) {
		int clamped = Math.max(0, Math.min(volume, getMaxVolume()));
		audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, clamped, 0);
	}

	public int getVolumePercent() {
		return getVolume() * 100 / getMaxVolume();
	}

	// ---------------------------------------------------------------- raw state

	public boolean getRawIsMediaServiceAvailable() {
		return initialized;
	}

	public int getRawAudioServiceState() {
		return rawState;
	}

	public int getRawAudioServiceContext() {
		return rawContext;
	}
}
