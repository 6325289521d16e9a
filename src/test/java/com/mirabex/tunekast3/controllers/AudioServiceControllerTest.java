/*
 * Drives the audio engine through radio, news, episode, weather, traffic, alarm and volume flows
 * on Robolectric's paused main looper, advancing simulated time with play() so clips finish. Each
 * assertion reads now(), which joins the engine's raw context, raw state and the current file
 * name, and sent(), which returns and clears the broadcast action names. In the assertions,
 * context 0 goes with the stream, 2 with pre-roll, 4 with news, 1 with episodes, 6 with weather, 7
 * with the alarm and 8 with traffic. State 1 goes with playing and 0 with stopped or paused.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio engine's flows, driven as the screens and the media service drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest extends AppTestBase {
	/**
	 * Fetched from the object graph after prepareAll() in prepareEngine, so the listener below can
	 * call it.
	 */
	private AudioServiceController engine;
	/** What the weather and traffic listeners were told. */
	private final StringBuilder heard = new StringBuilder();

	/**
	 * Records each callback as a word in heard, so a test can compare the whole call order with
	 * one string.
	 */
	private final WeatherAudioListener weatherListener = new WeatherAudioListener() {
		private Object stored;

		@Override
		public void setStoredAudioServiceState(Object data) {
			// Keeps what the engine hands over, so onAudioStopped can give the same object back.
			stored = data;
		}

		@Override
		public void onFailReceiveWeather() {
			heard.append("unreachable ");
		}

		@Override
		public void onFailReceiveLocation() {
			heard.append("no-location ");
		}

		@Override
		public void onAudioStopped() {
			heard.append("stopped ");
			// Handing the stored state back through restoreCurrent is what brings the stream back
			// after weather audio in the weather tests.
			engine.restoreCurrent(stored);
		}

		@Override
		public void onErrorFromService(String errorMessage) {
			heard.append(errorMessage).append(' ');
		}
	};

	@Before
	public void prepareEngine() throws Exception {
		// Loads and stores the station profile first; the profile() helper later reads it back
		// from StorageDAO and edits it.
		SplashActivity.loadStationProfile(app, get(MirabexHttpUtils.class), get(StorageDAO.class));
		ObjectManagerHelper.Builder.create(app, get(ObjectManagerHelper.class), 3).setStorageDAO(get(StorageDAO.class)).prepareAll();
		engine = get(AudioServiceController.class);
	}

	@Test
	public void radioPlaysPreRollThenNewsThenStreamAndComesBackAfterAnInterrupt() {
		engine.playRadio();
		// The first playRadio call starts with a pre-roll, so the stream only follows once that
		// clip and the news have ended.
		waitFor("pre-roll", () -> now().equals("2 1 preroll"));
		assertEquals("BufferingRadio BufferingRadio PlayRadio", sent());

		play(AUDIO_MS);
		assertEquals("4 1 news1", now());
		waitFor("news shown", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra(CurrentMasterFactory.INTENT_BREAKING_NEWS_DATA)
				&& i.getStringExtra(CurrentMasterFactory.INTENT_BREAKING_NEWS_DATA).contains("The bridge reopens today")));
		// Drops the broadcasts seen so far, so the next sent() call covers only the step after the
		// news.
		sent();

		play(AUDIO_MS);
		assertEquals("0 1 stream", now());
		assertEquals("News2 BufferingRadio PlayRadio", sent());

		// The first toggle pauses the stream and the second resumes it straight away; the wait
		// passes only if context goes back to 0 without another pre-roll or news item.
		engine.onPlayPause();
		assertEquals("0 0 stream", now());
		assertEquals("PauseRadio", sent());
		engine.onPlayPause();
		waitFor("stream again, without pre-roll or news", () -> now().equals("0 1 stream"));

		engine.changeEpisodeUrl("Tuesday", audio("episode2"), null);
		engine.playEpisode();
		// Zero-length idle runs the posted prepare and start messages, so the episode is playing
		// before the assertion.
		play(0);
		assertEquals("1 1 episode2", now());
		// Playing an episode over the stream marks the radio as interrupted, so the stream starts
		// again when the episode ends.
		assertTrue(engine.isRadioInterrupted());
		play(AUDIO_MS);
		assertEquals("0 1 stream", now());
	}

	@Test
	public void breakingNewsStopsFollowTheFilter() throws Exception {
		// no pre-roll, and a news list of two items (the traffic document has their fields)
		get(StateController.class).setAudioAdPlayed(true);
		StationProfile profile = profile();
		String newsUrl = profile.getBreakingNewsUrl();
		// Points the news list at traffic.json and stores the profile so the next playRadio reads
		// it.
		profile.setBreakingNewsUrl(station.url("traffic.json"));
		get(StorageDAO.class).storeData(profile);
		engine.playRadio();
		waitFor("first item", () -> now().equals("4 1 traffic1"));
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // error: the next item
		// Runs the error handling posted above, so the player has moved on to traffic2 before the
		// assertion.
		play(0);
		assertEquals("4 1 traffic2", now());
		sent();
		engine.pauseRadio(); // user stop: the news ends, nothing follows
		play(AUDIO_MS);
		// After a user pause the item keeps its context and file but drops to state 0, and the
		// stream does not start.
		assertEquals("4 0 traffic2", now());
		assertEquals("PauseRadio News2", sent());

		// Restores the real news URL so the second half plays an unheard news item rather than the
		// traffic list.
		profile.setBreakingNewsUrl(newsUrl);
		get(StorageDAO.class).storeData(profile);
		engine.playRadio();
		waitFor("unheard item", () -> now().equals("4 1 news1"));
		engine.changeEpisodeUrl("Tuesday", audio("episode2"), null);
		engine.playEpisode(); // interrupt: the stream follows the episode
		assertTrue(sent().contains("PauseRadio News2"));
		assertTrue(engine.isRadioInterrupted());
		play(AUDIO_MS);
		assertEquals("0 1 stream", now());
	}

	@Test
	public void preRollPlaysOncePerRunUnlessTheUserStopsIt() {
		engine.playRadio();
		waitFor("pre-roll", () -> now().equals("2 1 preroll"));
		// Pausing during the pre-roll keeps context 2, so the next playRadio plays the pre-roll
		// again instead of skipping it.
		engine.pauseRadio();
		assertEquals("2 0 preroll", now());
		engine.playRadio();
		waitFor("pre-roll again", () -> now().equals("2 1 preroll"));
		// Twice the clip length lets the pre-roll and then the news clip finish before the stream
		// plays.
		play(AUDIO_MS * 2);
		assertEquals("0 1 stream", now());
		// With the pre-roll already heard in this run, a later playRadio goes straight to the
		// stream.
		engine.playRadio();
		waitFor("stream", () -> now().equals("0 1 stream"));
	}

	@Test
	public void streamFailingWhilePlayingIsReconnectedOnce() {
		startStream();
		sent();
		// The first server-died error is answered with a single reconnect: BufferingRadio, then
		// ReconnectedStream, then PlayRadio.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		play(0);
		assertEquals("0 1 stream", now());
		assertEquals("BufferingRadio ReconnectedStream PlayRadio", sent());

		// Makes the next setDataSource for the stream URL throw, so the second reconnect fails and
		// the engine sends StreamError and pauses.
		ShadowMediaPlayer.addException(DataSource.toDataSource(audio("stream")), new IOException());
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		play(0);
		assertEquals("0 0 stream", now());
		assertEquals("StreamError PauseRadio", sent());
	}

	@Test
	public void episodePlaysItsPrerollThenTheFileAndKeepsPositions() {
		// The third argument is the episode's own pre-roll, which plays before the file under
		// context 1.
		engine.changeEpisodeUrl("Monday", audio("episode1"), audio("preroll"));
		engine.playEpisode();
		play(0);
		assertEquals("1 1 preroll", now());
		assertFalse(engine.isEpisodeAdComplete());
		assertEquals("BufferingEpisode PlayEpisode", sent());

		// After the pre-roll clip's length the episode file itself is playing.
		play(AUDIO_MS);
		assertEquals("1 1 episode1", now());
		assertEquals(5, engine.getEpisodeInfo().getPrerollRequest());
		// The default of true means this passes only if the second broadcast carries
		// EPISODE_HIDE_TRACK set to false.
		assertFalse(shadowOf(app).getBroadcastIntents().get(1).getBooleanExtra("EPISODE_HIDE_TRACK", true));
		assertEquals("StoppedEpisode StoppedEpisode BufferingEpisode PlayEpisode", sent());

		// Twenty simulated seconds of playback give the episode a position before it is paused;
		// state 3 is what the engine reports for a paused episode.
		play(20000);
		engine.pauseEpisode();
		assertEquals("1 3 episode1", now());
		engine.playEpisode();
		assertEquals("1 1 episode1", now());
		// The seek is posted; the zero-length idle below applies it before the position is read.
		engine.seekPlayingPosition(30000);
		play(0);
		assertEquals(30000, engine.getEpisodePosition());
		assertEquals("PauseEpisode ResumeEpisode", sent());

		engine.changeEpisodeUrl("Tuesday", audio("episode2"), null);
		engine.playEpisode();
		play(0);
		assertEquals("1 1 episode2", now());
		// Switching back to episode1 resumes it at the 30000 ms it was left at, not at 0.
		engine.changeEpisodeUrl("Monday", audio("episode1"), null);
		engine.playEpisode();
		play(0);
		assertEquals("1 1 episode1", now());
		assertEquals(30000, engine.getEpisodePosition());

		engine.stopEpisode();
		assertEquals("1 0 episode1", now());
		// Stopping the episode clears its URL in the media service facade to an empty string.
		assertEquals("", engine.getMediaServiceFacade().getEpisodeAudioUrl());
	}

	@Test
	public void episodeStopsFollowTheFilter() {
		startStream();
		// a failing preroll moves on to the file; the view and its play button both set the episode
		ShadowMediaPlayer.addException(DataSource.toDataSource(audio("preroll")), new IOException());
		engine.changeEpisodeUrl("Monday", audio("episode1"), audio("preroll"));
		engine.changeEpisodeUrl("Monday", audio("episode1"), audio("preroll"));
		engine.playEpisode();
		play(0);
		assertEquals("1 1 episode1", now());
		play(20000);
		// The stream takes over here, but episode1 keeps its 20000 ms position for when it is
		// played again.
		engine.playRadio(); // the same episode interrupted keeps its position
		waitFor("stream", () -> now().equals("0 1 stream"));
		engine.playEpisode();
		play(0);
		assertEquals("1 1 episode1", now());
		assertEquals(20000, engine.getEpisodePosition());
		engine.stopEpisode(); // a user stop gives the interrupted stream back
		waitFor("stream after the episode", () -> now().equals("0 1 stream"));
	}

	@Test
	public void weatherPlaysLeadForecastAndPreRollThenTheRadioComesBack() {
		startStream();
		// Sets a device location in Berlin so the weather request succeeds.
		locate(52.52, 13.405);
		engine.startWeatherAudio(weatherListener);
		waitFor("lead", () -> now().equals("6 1 weather_lead"));
		play(AUDIO_MS);
		assertEquals("6 1 weather_forecast", now());
		// A pre-roll follows the forecast because a stream was playing before the weather started.
		play(AUDIO_MS);
		assertEquals("6 1 preroll", now());
		play(AUDIO_MS);
		assertEquals("stopped ", heard.toString());
		// After the last weather clip the listener hears "stopped " and restoreCurrent puts the
		// stream back.
		waitFor("radio back", () -> now().equals("0 1 stream"));
	}

	@Test
	public void weatherFailuresReachTheirCallbacks() throws Exception {
		// No location has been set yet, so the engine reports onFailReceiveLocation.
		engine.startWeatherAudio(weatherListener);
		waitFor("no location", () -> heard.toString().equals("no-location "));

		// A location of 0,0 gets an error reply, which arrives through onErrorFromService with the
		// message "Incorrect location".
		locate(0, 0);
		engine.startWeatherAudio(weatherListener);
		waitFor("service error", () -> heard.toString().endsWith("Incorrect location "));

		StationProfile profile = profile();
		// Port 0 makes the system pick a free port; closing the socket at the end of the try
		// leaves nothing listening there, so the weather request cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			profile.setWeatherUrl("http://127.0.0.1:" + closed.getLocalPort() + "/weather");
		}
		get(StorageDAO.class).storeData(profile);
		engine.startWeatherAudio(weatherListener);
		waitFor("unreachable", () -> heard.toString().endsWith("unreachable "));
		// None of the three failures started any audio, so nothing is playing and the URL is null.
		assertEquals("0 0 null", now());
	}

	@Test
	public void weatherWithoutPreRollStopsAfterTheForecast() {
		locate(53.55, 9.993);
		engine.startWeatherAudio(weatherListener);
		waitFor("lead", () -> now().equals("6 1 weather_lead"));
		// No stream was playing before the weather, so after lead and forecast the weather simply
		// stops, leaving state 0 on the forecast file.
		play(AUDIO_MS * 2);
		assertEquals("stopped ", heard.toString());
		assertEquals("6 0 weather_forecast", now());
	}

	@Test
	public void trafficReportRestoresTheRadioAndPlayAllRunsThroughTheReports() {
		startStream();
		// A single report over the stream gives the stream back once the report clip ends.
		engine.playTraffic(false, "t1", audio("traffic1"));
		play(0);
		assertEquals("8 1 traffic1", now());
		play(AUDIO_MS);
		waitFor("radio back", () -> now().equals("0 1 stream"));

		TrafficHelper traffic = engine.getTrafficHelper();
		// The traffic screen flag and the listener must be set before startPlayAll so the listener
		// hears its updates.
		traffic.setTrafficScreen(true);
		traffic.registerListener(trafficListener());
		traffic.startPlayAll(new HandlerWrapper(), () -> heard.append("started "));
		waitFor("first report", () -> now().equals("8 1 traffic1"));
		play(AUDIO_MS);
		assertEquals("8 1 traffic2", now());
		play(AUDIO_MS);
		assertEquals("8 0 traffic2", now());
		// Play all ends after the last report: the listener gets "stopped" with id t2 and true.
		assertEquals("started update update update stopped:t2:true ", heard.toString());
	}

	@Test
	public void playAllGoesOnAfterAnErrorAndDropsAStaleLoad() {
		TrafficHelper traffic = engine.getTrafficHelper();
		traffic.setTrafficScreen(true);
		traffic.registerListener(trafficListener());
		AtomicBoolean loaded = new AtomicBoolean();
		// Counts any message sent through this handler, which tells the test when the report load
		// has been posted.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				loaded.set(true);
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		traffic.startPlayAll(new HandlerWrapper(app, handler, null), () -> heard.append("started "));
		// Updating the request generator right after start makes the load already in flight stale,
		// so it must be dropped and nothing plays.
		traffic.updateRequestGenerator();
		waitFor("stale load", loaded::get);
		play(0);
		assertEquals("0 0 null", now());

		// The second report's file fails to load, so after the first report's error play all moves
		// to traffic2, fails there and stops in state 0.
		ShadowMediaPlayer.addException(DataSource.toDataSource(audio("traffic2")), new IOException());
		traffic.startPlayAll(new HandlerWrapper(), () -> heard.append("started "));
		waitFor("first report", () -> now().equals("8 1 traffic1"));
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play(0);
		assertEquals("8 0 traffic2", now());
		// Only two updates are heard here, one fewer than in the full run, because traffic2 never
		// plays.
		assertEquals("started update update stopped:t2:true ", heard.toString());
	}

	@Test
	public void alarmPlaysOnceBeforeTheRadioOrLoopsBesideIt() {
		// The false argument is passed through as is; the callback runs once the alarm player is
		// prepared, which needs the zero-length idle.
		engine.prepareAlarm("content://alarms/wake", false, () -> heard.append("prepared "));
		play(0);
		assertEquals("prepared ", heard.toString());
		// Reads the engine's private alarm player directly, since its volume and playing state are
		// checked on that object.
		MediaPlayer alarm = ReflectionHelpers.getField(engine, "alarmPlayer");
		engine.setAlarmVolume(0.5f);
		assertEquals(0.5f, shadowOf(alarm).getLeftVolume(), 0);
		engine.playAlarmLoop();
		// In loop mode the alarm is still playing after twice the clip length, and it plays beside
		// the radio, not in place of it.
		play(AUDIO_MS * 2);
		assertTrue(alarm.isPlaying());
		engine.stopPlayAlarm();
		assertFalse(alarm.isPlaying());

		// Playing the alarm once pauses the radio and switches to context 7 with no service URL.
		engine.playAlarmOnce();
		assertEquals("7 1 null", now());
		assertEquals("PauseRadio", sent());
		play(AUDIO_MS);
		// When the single alarm ends the radio starts, here with its pre-roll because none has
		// played in this run.
		waitFor("radio after the alarm", () -> now().equals("2 1 preroll"));

		engine.prepareAlarm("content://alarms/wake", false, null);
		// After shutdownAlarm, playAlarmOnce does nothing, so the radio's context and state stay
		// as they were.
		engine.shutdownAlarm();
		engine.playAlarmOnce();
		assertEquals("2 1 preroll", now());
	}

	@Test
	public void volumeIsKeptWithinItsRange() {
		int max = engine.getMaxVolume();
		// Values above the maximum are clamped to it, and values below zero are clamped to 0.
		engine.setVolume(max + 5);
		assertEquals(max, engine.getVolume());
		assertEquals(100, engine.getVolumePercent());
		engine.setVolume(-1);
		assertEquals(0, engine.getVolume());
		engine.setVolume(max / 2);
		// Integer arithmetic: with a maximum of 15, setVolume(7) gives 7 * 100 / 15 = 46 percent.
		assertEquals(max / 2 * 100 / max, engine.getVolumePercent());
	}

	// ------------------------------------------------------------ helpers

	/** The short names of the broadcasts sent since the last call (News1/News2: breaking news types). */
	private String sent() {
		// Reads every broadcast since the last clear; breaking news is named News plus its
		// INTENT_TYPE extra, and every other action by the part after its last dot.
		StringBuilder names = new StringBuilder();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			if (MediaPlayerService.METADATA_RECEIVED.equals(action)) action = "News" + intent.getIntExtra(CurrentMasterFactory.INTENT_TYPE, 0);
			names.append(action.substring(action.lastIndexOf('.') + 1)).append(' ');
		}
		// Clearing the recorded broadcasts makes each call report only what happened since the one
		// before.
		shadowOf(app).clearBroadcastIntents();
		return names.toString().trim();
	}

	/** Raw context, raw state and the file in the player, as "0 1 stream". */
	private String now() {
		// A null URL becomes the text "null" in the result; otherwise only the file name is kept,
		// with ".wav" removed.
		String url = engine.getCurrentServiceUrl();
		return engine.getRawAudioServiceContext() + " " + engine.getRawAudioServiceState() + " "
				+ (url == null ? null : url.substring(url.lastIndexOf('/') + 1).replace(".wav", ""));
	}

	private String audio(String name) {
		return station.url("audio/" + name + ".wav");
	}

	private void play(long ms) {
		// Advances the paused main looper's clock, which runs the posted player callbacks and lets
		// clips reach their end; 0 runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MediaPlayer player() {
		// Reads the engine's private stream player so tests can fire its error listener.
		return ReflectionHelpers.getField(engine, "player");
	}

	private StationProfile profile() {
		return (StationProfile) get(StorageDAO.class).restoreDataWithParam(StationProfile.class, false);
	}

	private void startStream() {
		// Plays through the pre-roll and news so tests begin with the stream in context 0, state
		// 1.
		engine.playRadio();
		waitFor("pre-roll", () -> now().equals("2 1 preroll"));
		play(AUDIO_MS * 2);
		assertEquals("0 1 stream", now());
	}

	private TrafficHelper.AudioCompleteListener trafficListener() {
		// Records updates as "update " and stops as "stopped:id:playAll ", in the same heard
		// buffer as the weather listener.
		return new TrafficHelper.AudioCompleteListener() {
			@Override
			public void onNeedUpdate() {
				heard.append("update ");
			}

			@Override
			public void onAudioStopped(String id, boolean playAll) {
				heard.append("stopped:").append(id).append(':').append(playAll).append(' ');
			}
		};
	}
}
