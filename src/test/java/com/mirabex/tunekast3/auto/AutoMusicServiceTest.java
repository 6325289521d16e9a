/*
 * Tests AutoMusicService through CarHeadUnit, which plays the car's side. @Before creates a head
 * unit and @After stops it, so each test calls start itself. Media ids join a numeric type and a
 * name with a colon, as mediaIdsJoinAndSplitTypeAndName checks. The menu tree is kept in
 * StorageDAO under AUTO_MENU_STORAGE with TAG_LAST_UPDATE timestamps that decide reuse and reload.
 * expect, expectSession and expectPosition poll with waitFor. On timeout they repeat the check as
 * assertEquals, so a failure prints the value actually seen.
 */
package com.mirabex.tunekast3.auto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.MediaMetadata;
import android.os.Looper;
import android.view.KeyEvent;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.tests.AutoMusicServiceTester;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.media.session.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoMusicServiceTest extends AppTestBase {
	/**
	 * The root's children once the menu has loaded; ">" marks a browsable folder, as
	 * CarHeadUnit.browse writes it.
	 */
	private static final String LOADED_ROOT = "Stream, Weather, Traffic>, Podcasts>";
	/**
	 * One minute in milliseconds, used to age menu timestamps.
	 */
	private static final long MINUTE = 60 * 1000L;

	private CarHeadUnit car;

	@Before
	public void enterCar() {
		car = new CarHeadUnit(app);
	}

	@After
	public void leaveCar() {
		car.stop();
	}

	@Test
	public void carBrowsesThePlaceholderThenTheLoadedTree() {
		List<String> root;
		// The menu loads on its own thread and reads the stored profile first: holding the store
		// keeps the placeholder in place until the car has seen it.
		synchronized (get(StorageDAO.class)) {
			// While the store is locked, the service shows its placeholder: buffering, stop as the
			// only action, and a single "Loading the menu" child.
			car.start();
			assertEquals(STATE_BUFFERING + " Loading the menu / Please wait a few seconds", car.shows());
			assertEquals(ACTION_STOP, car.state.getActions());
			root = car.browse("0:Root");
			assertEquals("[Loading the menu]", root.toString());
		}
		// The same subscription list gains the loaded tree after the lock is released, because
		// browse appends every later delivery.
		expect(root, LOADED_ROOT);
		assertEquals(STATE_PAUSED + " Stream / Sample Station FM", car.shows());
		expect(car.browse("60:Traffic"), "Traffic: Play All, Ring road, City centre");
		expect(car.browse("30:Podcasts"), "Morning Show>");
		expect(car.browse("31:Morning Show"), "Monday, Tuesday");
		// An unknown child id and an id with no type prefix both give an empty list rather than an
		// error.
		expect(car.browse("62:none"), "");
		expect(car.browse("nothing"), "");

		// the first start schedules the process's restart through the launcher activity
		PendingIntent restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
		assertTrue(shadowOf(restart).isActivityIntent());
		car.stop();
		// sessionDestroyed is set when the fake session receives destroySession, which only stop()
		// triggers here.
		assertTrue("session released", car.sessionDestroyed);
	}

	@Test
	public void playFromMediaIdFollowsEachAudio() {
		startLoaded();
		car.play("10:Stream");
		expectSession(STATE_PLAYING + " Stream / Sample Station FM", ACTION_STOP | ACTION_PAUSE);
		assertEquals("Stream", notificationTitle());

		// An episode's id is its type, 32, followed by the episode's URL as the name.
		car.play("32:" + station.url("audio/episode2.wav"));
		expectSession(STATE_PLAYING + " Tuesday / Morning Show", ACTION_PAUSE | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT);
		// The session metadata carries the clip's length as its duration.
		assertEquals(AUDIO_MS, car.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
		assertEquals("Tuesday", notificationTitle());

		car.play("62:t1");
		expectSession(STATE_PLAYING + " Ring road / Slow traffic near exit 4", ACTION_STOP);
		assertEquals(station.url("icon.png"), car.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));

		car.play("61:Traffic: Play All");
		expectSession(STATE_PLAYING + " Traffic: Play All", ACTION_STOP);
		// Playing "Play All" again while it plays stops it, leaving play as the only action.
		car.play("61:Traffic: Play All");
		expectSession(STATE_STOPPED + " Traffic: Play All", ACTION_PLAY);

		// Weather plays only once a location is set.
		locate(52.52, 13.405);
		car.play("50:Weather");
		expectSession(STATE_PLAYING + " Weather", ACTION_STOP);
	}

	@Test
	public void transportControlsAndMediaButtonsActOnTheCurrentAudio() {
		startLoaded();
		car.play("10:Stream");
		expectSession(STATE_PLAYING + " Stream / Sample Station FM", ACTION_STOP | ACTION_PAUSE);
		car.controls().pause();
		// Pausing the stream offers both play and play-from-media-id, and the next line's stop
		// leaves the stream paused rather than stopped.
		expectSession(STATE_PAUSED + " Stream / Sample Station FM", ACTION_PLAY_FROM_MEDIA_ID | ACTION_PLAY);
		car.controls().play();
		expectSession(STATE_PLAYING + " Stream / Sample Station FM", ACTION_STOP | ACTION_PAUSE);
		car.controls().stop();
		expectSession(STATE_PAUSED + " Stream / Sample Station FM", ACTION_PLAY_FROM_MEDIA_ID | ACTION_PLAY);

		car.play("32:" + station.url("audio/episode1.wav"));
		String episode = " Monday / Morning Show";
		expectSession(STATE_PLAYING + episode, ACTION_PAUSE | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT);
		car.controls().pause();
		expectSession(STATE_PAUSED + episode, ACTION_PLAY);
		// The play/pause media key toggles the episode, while the explicit play and pause keys
		// only set the state.
		car.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		expectSession(STATE_PLAYING + episode, ACTION_PAUSE | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT);
		car.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		expectSession(STATE_PAUSED + episode, ACTION_PLAY);
		car.press(KeyEvent.KEYCODE_MEDIA_PLAY);
		expectSession(STATE_PLAYING + episode, ACTION_PAUSE | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT);
		car.press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		expectSession(STATE_PAUSED + episode, ACTION_PLAY);
		car.controls().play();
		expectSession(STATE_PLAYING + episode, ACTION_PAUSE | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT);
		// play while already playing leaves the state and actions unchanged.
		car.controls().play();
		expectSession(STATE_PLAYING + episode, ACTION_PAUSE | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT);
		car.press(KeyEvent.KEYCODE_MEDIA_STOP);
		// Only the state and actions are polled here, because the text shown after a stop is not
		// checked.
		waitFor("episode stopped", () -> car.state.getState() == STATE_STOPPED && car.state.getActions() == ACTION_PLAY);

		car.play("62:t2");
		expectSession(STATE_PLAYING + " City centre / Road works on Main Street", ACTION_STOP);
		car.controls().pause();
		// Pausing a traffic report stops it instead of pausing it.
		expectSession(STATE_STOPPED + " City centre / Road works on Main Street", ACTION_PLAY);

		locate(52.52, 13.405);
		car.play("50:Weather");
		expectSession(STATE_PLAYING + " Weather", ACTION_STOP);
		car.controls().stop();
		expectSession(STATE_STOPPED + " Weather", ACTION_PLAY);
	}

	@Test
	public void skipMovesTheEpisodeThirtySecondsWithinItsBounds() {
		startLoaded();
		car.play("32:" + station.url("audio/episode2.wav"));
		expectPosition(0);
		car.controls().skipToNext();
		expectPosition(30000);
		// Each skip moves 30 s. Skipping forward past the end lands 5 s before it, at AUDIO_MS -
		// 5000. Going back 30 s then gives AUDIO_MS - 35000, and the last skip back stops at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		car.controls().skipToNext();
		expectPosition(AUDIO_MS - 5000);
		car.controls().skipToPrevious();
		expectPosition(AUDIO_MS - 35000);
		car.controls().skipToPrevious();
		expectPosition(0);
	}

	@Test
	public void weatherFailuresShowTheSessionError() {
		startLoaded();
		car.play("50:Weather");
		// Each weather failure leaves the session stopped with no actions and a title and message
		// naming the failure.
		expectSession(STATE_STOPPED + " Get location problem / " + app.getString(R.string.gps_get_location_problems), 0);

		locate(0, 0);
		car.play("50:Weather");
		expectSession(STATE_STOPPED + " Network problem / " + app.getString(R.string.weather_incorrect_location), 0);

		locate(52.52, 13.405);
		station.stop();
		car.play("50:Weather");
		expectSession(STATE_STOPPED + " Get location problem / " + app.getString(R.string.weather_service_unavalable), 0);
	}

	@Test
	public void autoTestingInstallsTheServiceTesterAndRunsItsHooks() {
		// The "auto_testing" preference makes the service install AutoMusicServiceTester, and the
		// stored menu gets an extra type-1000 "Probe" item.
		prefs().edit().putBoolean("auto_testing", true).commit();
		MediaMenuItem stored = menu(0);
		stored.addSubItem(new MediaMenuItem().title("Probe").id("probe").type(1000));
		get(StorageDAO.class).backupSerializableToTemp(AutoMusicService.AUTO_MENU_STORAGE, stored);

		car.start();
		TestingHelper testing = get(TestingHelper.class);
		assertTrue(testing.getCurrentTester() instanceof AutoMusicServiceTester);
		assertEquals(Tester.TesterStatus.RUNNING, testing.getCurrentTester().getStatus());
		// 8020 and 8000 hand the stored menu back
		expect(car.browse("0:Root"), "Traffic>, Probe");

		// Records the test point, the first argument and the title of the menu item passed as the
		// second.
		List<Object> hook = new ArrayList<>();
		testing.setCurrentTester(new AutoMusicServiceTester(testing, app) {
			@Override
			public void executeTest(int testPoint, Object... args) {
				hook.add(testPoint);
				hook.add(args[0]);
				hook.add(((MediaMenuItem) args[1]).getTitle());
			}
		});
		// Playing the probe item hands it to the tester's hook with test point 8030 and the
		// service itself.
		car.play("1000:probe");
		waitFor("hook 8030", () -> !hook.isEmpty());
		assertEquals(8030, hook.get(0));
		assertSame(car.service, hook.get(1));
		assertEquals("Probe", hook.get(2));
	}

	@Test
	public void storedMenuIsReusedForLessThanADay() {
		startLoaded();
		car.stop();
		// 23 hours old is within a day, so the stored menu is reused and its renamed stream shows.
		// At 25 hours the loaded tree replaces it.
		storeLoadedMenuAged(23 * 60 * MINUTE);
		car = new CarHeadUnit(app).start();
		assertEquals("[Stored stream, Weather, Traffic>, Podcasts>]", car.browse("0:Root").toString());
		car.stop();

		storeLoadedMenuAged(25 * 60 * MINUTE);
		car = new CarHeadUnit(app).start();
		expect(car.browse("0:Root"), LOADED_ROOT);
	}

	/** Renames the stored menu's stream item and dates the menu back by the age. */
	private void storeLoadedMenuAged(long age) {
		// Rewrites the menu that startLoaded saved, so only the stream title and the timestamp
		// differ from a fresh load.
		StorageDAO storage = get(StorageDAO.class);
		MediaMenuItem root = (MediaMenuItem) storage.restoreSerializableFromTemp(AutoMusicService.AUTO_MENU_STORAGE);
		root.findWithId("10:Stream").setTitle("Stored stream");
		root.putTag(AutoHelper.TAG_LAST_UPDATE, System.currentTimeMillis() - age);
		storage.backupSerializableToTemp(AutoMusicService.AUTO_MENU_STORAGE, root);
	}

	@Test
	public void trafficFolderIsReloadedWhenOpenedTenMinutesAfterItsLoad() {
		// The tester's prepareTestData hook captures the menu the service actually uses, so its
		// traffic timestamp can be changed in place.
		MediaMenuItem[] live = new MediaMenuItem[1];
		TestingHelper testing = get(TestingHelper.class);
		testing.setCurrentTester(new AutoMusicServiceTester(testing, app) {
			@Override
			public Object prepareTestData(int testPoint, Object inputData, Object... args) {
				live[0] = (MediaMenuItem) inputData;
				return inputData;
			}
		});
		get(StorageDAO.class).backupSerializableToTemp(AutoMusicService.AUTO_MENU_STORAGE, menu(0));
		car.start();
		MediaMenuItem traffic = live[0].findWithId("60:Traffic");

		// 9 minutes old keeps the stored children; at 10 minutes opening the folder first lists
		// "Updating traffic information", then the reloaded reports.
		traffic.putTag(AutoHelper.TAG_LAST_UPDATE, System.currentTimeMillis() - 9 * MINUTE);
		assertEquals("[Traffic: Play All, Old report]", car.browse("60:Traffic").toString());

		traffic.putTag(AutoHelper.TAG_LAST_UPDATE, System.currentTimeMillis() - 10 * MINUTE);
		List<String> seen = car.browse("60:Traffic");
		assertEquals("Updating traffic information", seen.get(0));
		expect(seen, "Traffic: Play All, Ring road, City centre");
	}

	@Test
	public void mediaIdsJoinAndSplitTypeAndName() {
		MediaMenuItem episode = new MediaMenuItem().title("E").id("http://h:1/a.wav").type(32);
		// The URL keeps its own colons, so decodeId splits only at the first one. The type may be
		// negative.
		assertEquals("32:http://h:1/a.wav", episode.getMediaId());
		assertEquals(32, (int) MediaMenuItem.decodeId(episode.getMediaId()).getLeftValue());
		assertEquals("http://h:1/a.wav", MediaMenuItem.decodeId(episode.getMediaId()).getRightValue());
		assertEquals(-2, (int) MediaMenuItem.decodeId("-2:Wait").getLeftValue());
		// A null id, one with no colon, an empty type or a non-numeric type all decode to null.
		for (String bad : new String[] { null, "Root", ":Root", "x:Root" }) assertEquals(null, MediaMenuItem.decodeId(bad));

		MediaMenuItem item = new MediaMenuItem();
		item.setFromMediaId("61:Traffic: Play All");
		assertEquals(61, item.getType());
		assertEquals("Traffic: Play All", item.getId());

		MediaMenuItem root = menu(0);
		// findWithId matches on type and id, not on the title, so "62:old" finds the report and
		// "62:Old report" does not.
		assertSame(root, root.findWithId("0:Root"));
		assertEquals("Old report", root.findWithId("62:old").getTitle());
		assertEquals(null, root.findWithId("62:Old report"));
	}

	/** A stored root loaded the given time ago, holding a fresh traffic folder. */
	private MediaMenuItem menu(long age) {
		// The root is dated back by age, while the traffic folder is stamped now, so it counts as
		// fresh.
		MediaMenuItem root = new MediaMenuItem().title("Stored").id("Root").type(0);
		root.putTag(AutoHelper.TAG_LAST_UPDATE, System.currentTimeMillis() - age);
		MediaMenuItem traffic = new MediaMenuItem().title("Traffic").id("Traffic").type(60);
		// The folder's audio URL points at the traffic feed on the test server, from which reloads
		// fetch the current reports.
		traffic.setAudioUrl(station.url("traffic.json"));
		traffic.putTag(AutoHelper.TAG_LAST_UPDATE, System.currentTimeMillis());
		traffic.addSubItem(new MediaMenuItem().title("Traffic: Play All").id("Traffic: Play All").type(61));
		traffic.addSubItem(new MediaMenuItem().title("Old report").id("old").type(62));
		root.addSubItem(traffic);
		return root;
	}

	private void startLoaded() {
		car.start();
		expect(car.browse("0:Root"), LOADED_ROOT);
	}

	private String notificationTitle() {
		// Reads the title of the notification posted under the android_auto_notification id.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(R.id.android_auto_notification);
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	private void expectSession(String shows, long actions) {
		try {
			// Both the text shown and the action mask must match together. On timeout the
			// assertEquals prints both actual values in one message.
			waitFor(shows, () -> shows.equals(car.shows()) && car.state.getActions() == actions);
		} catch (AssertionError e) {
			assertEquals(shows + " actions " + actions, car.shows() + " actions " + car.state.getActions());
		}
	}

	private void expectPosition(long position) {
		try {
			waitFor("position " + position, () -> car.state.getPosition() == position);
		} catch (AssertionError e) {
			assertEquals(position, car.state.getPosition());
		}
	}

	private static void expect(List<String> seen, String children) {
		try {
			// Only the newest list received is compared, so earlier placeholder lists do not fail
			// the check.
			waitFor(children, () -> !seen.isEmpty() && children.equals(seen.get(seen.size() - 1)));
		} catch (AssertionError e) {
			assertEquals(children, seen.toString());
		}
	}
}
