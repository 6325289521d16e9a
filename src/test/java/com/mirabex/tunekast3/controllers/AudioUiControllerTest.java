/*
 * Drives the main screen's audio controls through their views and checks what the audio engine and
 * the broadcasts show. It covers the player bar, the buffering percent, the station logo and menu
 * buttons, the reconnect dialog, volume handling and the episode player views. Each test opens the
 * main activity, acts by clicking views or sending broadcasts, then idles the main looper with
 * run() or polls with until() until the screen catches up. The episode helpers inflate player
 * views and read which play, pause or loading image is showing and the two time labels.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.polling.MainScreenTestBase;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioUiControllerTest extends MainScreenTestBase {
	/**
	 * Sends one broadcast carrying a single int extra, then runs the due main-looper work so
	 * receivers have updated the views before the next assertion.
	 */
	private void send(String action, String key, int value) {
		app.sendBroadcast(new Intent(action).putExtra(key, value));
		run(0);
	}

	/**
	 * Returns the most recent broadcast; it needs at least one recorded broadcast.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void playerBarFollowsThePlayerAndItsButtonsBroadcast() throws Exception {
		// Every media source reports a duration of AUDIO_MS and takes 500 ms to prepare, so
		// playback starts only after simulated time passes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 500));
		openMain();
		AudioServiceController engine = get(AudioServiceController.class);
		assertTrue(shown(R.id.pause_view_layout));

		view(R.id.pause_image_button).performClick();
		run(0);
		assertTrue(shown(R.id.loading_view_layout));
		assertFalse(shown(R.id.pause_view_layout));
		// A percentage above 100 is shown as "100", and the -5 sent below is shown as "0".
		send(AudioUiController.BUFFERING_STREAM_PERCENT, MediaPlayerService.BUFFER_PERCENT, 130);
		assertEquals("100", ((TextView) view(R.id.buffering_text_view)).getText().toString());
		assertTrue(shown(R.id.buffering_percent_text_view));
		send(AudioUiController.BUFFERING_STREAM_PERCENT, MediaPlayerService.BUFFER_PERCENT, -5);
		assertEquals("0", ((TextView) view(R.id.buffering_text_view)).getText().toString());

		// Tapping the buffering text cancels the connection and brings back the paused layout with
		// the radio not playing.
		view(R.id.buffering_text_view).performClick();
		until("connecting cancelled", () -> shown(R.id.pause_view_layout));
		assertFalse(engine.isRadioPlaying());

		view(R.id.pause_image_button).performClick();
		until("playing", () -> shown(R.id.play_view_layout));
		assertFalse(shown(R.id.loading_view_layout));
		view(R.id.play_image_button).performClick();
		until("paused", () -> shown(R.id.pause_view_layout));
		assertFalse(engine.isRadioPlaying());

		ImageView logo = (ImageView) view(R.id.station_image_view);
		// The logo is loaded and given its click listener only after a while, so the test waits
		// for both before clicking.
		until("station logo", () -> logo.getDrawable() != null && logo.hasOnClickListeners());
		logo.performClick();
		assertEquals("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked", lastBroadcast().getAction());
		// The click broadcast carries the station's root URL as action_url.
		assertEquals(station.url(""), lastBroadcast().getStringExtra("action_url"));

		// Each button is paired by index with the label its menuItemClicked broadcast must carry.
		int[] buttons = { R.id.menu_image_view, R.id.menu_traffic_view, R.id.bottom_share_image_view };
		String[] items = { "Open menu", "Traffic", "Share" };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(shown(buttons[i]));
			view(buttons[i]).performClick();
			assertEquals("com.mirabex.SAMPLE_STATION.menuItemClicked", lastBroadcast().getAction());
			assertEquals(items[i], lastBroadcast().getStringExtra("com.mirabex.SAMPLE_STATION.menuItemExtras"));
		}

		app.sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
		// Two reconnect broadcasts in a row show only one dialog while the first is still open.
		app.sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
		run(0);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ShadowDialog.getLatestDialog().cancel();
		app.sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
		run(0);
		// After the dialog is cancelled, a new reconnect shows another; the count includes the
		// dialog shown earlier.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void trafficButtonIsHiddenWithoutATrafficUrl() throws Exception {
		// Stores the profile with no traffic URL before the activity is built, so the activity
		// reads the edited profile.
		StationProfile profile = SplashActivity.loadStationProfile(app, get(MirabexHttpUtils.class), get(StorageDAO.class));
		profile.setTrafficUrl(null);
		get(StorageDAO.class).storeData(profile);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, view(R.id.menu_traffic_view).getVisibility());
	}

	@Test
	@Config(qualifiers = "w640dp-mdpi")
	public void playerSizesScaleOnceToTheScreenWidth() throws Exception {
		openMain();
		assertEquals(144, view(R.id.play_image_view).getLayoutParams().width);
		assertEquals(80, view(R.id.volume_bar_mute_image_view).getLayoutParams().width);
	}

	@Test
	public void volumeSliderMuteButtonsAndVolumeMenu() throws Exception {
		openMain();
		AudioServiceController engine = get(AudioServiceController.class);
		SeekBar slider = (SeekBar) view(R.id.volume_bar_player_seekbar);
		ImageView barMute = (ImageView) view(R.id.volume_bar_mute_image_view);
		ImageView bottomMute = (ImageView) view(R.id.bottom_mute_image_view);
		TextView percent = (TextView) view(R.id.bottom_volume_menu_text_view);
		assertEquals(engine.getMaxVolume(), slider.getMax());

		// Moving the slider sets the engine volume directly, and the label shows it as an integer
		// percent of the maximum.
		slider.setProgress(5);
		assertEquals(5, engine.getVolume());
		assertEquals(5 * 100 / engine.getMaxVolume() + "%", percent.getText().toString());

		// Muting sets the volume to 0 and shows the mute icon; the slider and label follow later,
		// so the test polls for them.
		bottomMute.performClick();
		assertEquals(0, engine.getVolume());
		assertEquals(R.drawable.speaker_mute, shadowOf(bottomMute.getDrawable()).getCreatedFromResId());
		until("slider follows the volume", () -> slider.getProgress() == 0 && "0%".equals(percent.getText().toString()));
		// The bar's mute button unmutes and brings back the earlier volume of 5.
		barMute.performClick();
		assertEquals(5, engine.getVolume());
		assertEquals(R.drawable.speaker, shadowOf(barMute.getDrawable()).getCreatedFromResId());

		view(R.id.bottom_volume_menu_image_view).performClick();
		assertTrue(shown(R.id.volume_bar_layout));
		assertTrue(shown(R.id.main_volume_menu_clickable));
		// The clickable area opened with the menu closes both the volume bar and itself.
		view(R.id.main_volume_menu_clickable).performClick();
		assertFalse(shown(R.id.volume_bar_layout));
		assertFalse(shown(R.id.main_volume_menu_clickable));

		view(R.id.bottom_volume_menu_text_view).performClick();
		assertTrue(shown(R.id.volume_bar_layout));
		run(500);
		long opened = System.currentTimeMillis();
		until("menu closes by itself", () -> !shown(R.id.volume_bar_layout));
		// When opened from its text, the volume menu closes by itself only after more than 4
		// seconds of clock time.
		assertTrue(System.currentTimeMillis() - opened > 4000);
		assertFalse(shown(R.id.main_volume_menu_clickable));
	}

	private ViewGroup episodeView(String id, String preroll) {
		// Inflates an episode player and registers it with the UI controller, passing the episode
		// id in both id and URL positions.
		ViewGroup episode = (ViewGroup) LayoutInflater.from(main).inflate(R.layout.episode_player, null);
		get(AudioUiController.class).addEpisodePlayerView(episode, id, id, preroll, false);
		return episode;
	}

	private static String shownImage(ViewGroup episode) {
		// Returns the resource name of the first visible image among play, pause and loading, or
		// null if none is visible.
		for (int id : new int[] { R.id.episode_play_image_view, R.id.episode_pause_image_view, R.id.episode_loading_image_view })
			if (episode.findViewById(id).getVisibility() == View.VISIBLE) return episode.getResources().getResourceEntryName(id);
		return null;
	}

	private static String labels(ViewGroup episode) {
		return ((TextView) episode.findViewById(R.id.episode_start_time_textview)).getText() + " "
				+ ((TextView) episode.findViewById(R.id.episode_end_time_textview)).getText();
	}

	private static void touch(View button, int action) {
		// A touch at 0,0 with the given action is enough to start or end the rewind and forward
		// press.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void episodePlayerPlaysANewEpisodeAfterItsPrerollAndSeeksAndSkips() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 500));
		openMain();
		AudioServiceController engine = get(AudioServiceController.class);
		String id = station.url("audio/episode1.wav");
		ViewGroup episode = episodeView(id, station.url("audio/preroll.wav"));
		SeekBar seek = episode.findViewById(R.id.episode_seekbar);
		View rewind = episode.findViewById(R.id.episode_rewind_button);
		View forward = episode.findViewById(R.id.episode_forward_button);
		// Registering the view already sets this episode as the facade's episode URL.
		assertEquals(id, engine.getMediaServiceFacade().getEpisodeAudioUrl());
		// Seeking, rewind and forward stay disabled until the episode's duration is known.
		assertFalse(seek.isEnabled() || rewind.isEnabled() || forward.isEnabled());
		assertEquals(View.INVISIBLE, episode.findViewById(R.id.episode_start_time_textview).getVisibility());

		View playPause = episode.findViewById(R.id.episode_button_frame_layout);
		playPause.performClick();
		run(0);
		assertEquals("episode_loading_image_view", shownImage(episode));
		until("preroll plays", () -> "episode_pause_image_view".equals(shownImage(episode)));
		// While the pre-roll plays the seek bar stays disabled; it only enables once the episode
		// file has a duration.
		assertFalse(seek.isEnabled());
		run(AUDIO_MS);
		until("episode plays", () -> "episode_pause_image_view".equals(shownImage(episode)) && engine.getEpisodeDuration() > 0);
		assertTrue(seek.isEnabled() && rewind.isEnabled() && forward.isEnabled());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.episode_start_time_textview).getVisibility());
		assertEquals(AUDIO_MS, seek.getMax());
		send(AudioUiController.BUFFERING_EPISODE_PERCENT, MediaPlayerService.BUFFER_PERCENT, 50);
		// A buffer of 50 percent puts the secondary progress at half of the AUDIO_MS maximum.
		assertEquals(AUDIO_MS / 2, seek.getSecondaryProgress());

		playPause.performClick();
		until("paused", () -> "episode_play_image_view".equals(shownImage(episode)));
		playPause.performClick();
		until("resumed", () -> "episode_pause_image_view".equals(shownImage(episode)));

		seek.setProgress(10000);
		// At 10000 ms the labels show time played and time left: 0:10 and 0:50.
		assertEquals("0:10 0:50", labels(episode));
		// Moving the bar only changes the labels; the engine seeks only once tracking stops.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		run(0);
		assertEquals(10000, engine.getEpisodePosition(), 100);

		touch(rewind, MotionEvent.ACTION_DOWN);
		// Holding rewind moves the preview back until it is clamped at the start, and releasing it
		// seeks the engine there.
		until("preview clamped at the start", () -> labels(episode).equals("0:00 1:00"));
		touch(rewind, MotionEvent.ACTION_UP);
		run(0);
		assertEquals(0, engine.getEpisodePosition(), 100);
		touch(forward, MotionEvent.ACTION_DOWN);
		// Holding forward is clamped one second before the end, at 0:59 played with 0:01 left, so
		// the seek lands at 59000 ms.
		until("preview clamped at the end", () -> labels(episode).equals("0:59 0:01"));
		touch(forward, MotionEvent.ACTION_UP);
		run(0);
		assertEquals(59000, engine.getEpisodePosition(), 100);

		get(AudioUiController.class).dispose();
		// Disposing the controller must also end its progress timer thread.
		threadsEnd("UpdateProgressUpdateTimer");
	}

	@Test
	public void episodePlayerShowsTheServicesEpisodeAndTakesOverFromAnother() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 500));
		openMain();
		AudioServiceController engine = get(AudioServiceController.class);
		String first = station.url("audio/episode1.wav"), second = station.url("audio/episode2.wav");
		get(AudioUiController.class).onPlayEpisode(first, first, null);
		assertEquals("episode_loading_image_view", shownImage(episodeView(first, null)));
		until("first plays", () -> engine.getRawAudioServiceState() == 1);
		// A view created while the episode plays takes over its playing state and its duration as
		// the seek maximum.
		ViewGroup current = episodeView(first, null);
		assertEquals("episode_pause_image_view", shownImage(current));
		assertEquals(AUDIO_MS, ((SeekBar) current.findViewById(R.id.episode_seekbar)).getMax());

		// A view for another episode starts inactive: no duration, time hidden and only the label
		// background shown.
		ViewGroup other = episodeView(second, null);
		SeekBar otherSeek = other.findViewById(R.id.episode_seekbar);
		assertEquals(first, engine.getMediaServiceFacade().getEpisodeAudioUrl());
		assertEquals(0, otherSeek.getMax());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.episode_start_time_textview).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.episode_start_time_textview_background).getVisibility());
		// Clicking the other view's button switches the service to the second episode and shows
		// loading there until it plays.
		other.findViewById(R.id.episode_button_frame_layout).performClick();
		assertEquals(second, engine.getMediaServiceFacade().getEpisodeAudioUrl());
		assertEquals("episode_loading_image_view", shownImage(other));
		until("second plays", () -> "episode_pause_image_view".equals(shownImage(other)));
		assertEquals(second, engine.getCurrentServiceUrl());

		engine.pauseEpisode();
		run(0);
		// Pausing through the engine shows the play image on any view for that episode.
		assertEquals("episode_play_image_view", shownImage(episodeView(second, null)));
	}
}
