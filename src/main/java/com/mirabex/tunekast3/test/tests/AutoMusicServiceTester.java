/*
 * Plugs a tester for the Android Auto music service into the SimpleTester framework, with its
 * dependencies injected by RoboGuice in the constructor. executeTest acts only on
 * MENU_CHECK_NEED_RELOAD, passing back the service's menu root unchanged because needReloadData
 * returns false, and prepareTestData returns its input as is. The private helpers build synthetic
 * menu trees, back a root up to storage on a worker thread, and store the station logo and
 * podcasts URLs in default shared preferences under the two key constants.
 */
package com.mirabex.tunekast3.test.tests;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.auto.AutoMusicService;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint.TestAutoMusicService;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

import roboguice.RoboGuice;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoMusicServiceTester extends SimpleTester {

	/**
	 * Shared-preference keys written by savePodcastsUrl and saveDefaultAutoImage.
	 */
	public static final String SHARED_PODCAST_URL = "SHARED_PODCAST_URL";
	public static final String SHARED_DEFAULT_LOGO_IMAGE_URL = "SHARED_DEFAULT_LOGO_IMAGE_URL";

	/**
	 * Null until the constructor's injectMembers call fills it.
	 */
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private AutoHelper autoHelper;

	public AutoMusicServiceTester(TestingHelper testingHelper, Context context) {
		super(testingHelper);
		// Injection runs after super so both fields are set before any test call reaches this
		// object.
		RoboGuice.injectMembers(context, this);
	}

	@Override
	public void executeTest(int testPoint, Object... args) {
		switch (testPoint) {
		case TestAutoMusicService.MENU_CHECK_NEED_RELOAD: {
			// Expects args[0] to be the service and args[1] the root; fewer arguments or other
			// types throw.
			AutoMusicService service = (AutoMusicService) args[0];
			MediaMenuItem outRoot = (MediaMenuItem) args[1];

			// needReloadData is constant false, so this always hands outRoot back.
			if (needReloadData()) {
				service.setMenuRoot(null);
			} else {
				service.setMenuRoot(outRoot);
			}
			break;
		}
		}
	}

	private boolean needReloadData() {
		return false;
	}

	@Override
	public Object prepareTestData(int testPoint, Object inputData, Object... args) {
		// No test point alters its data here.
		return inputData;
	}

	/**
	 * Each of the 6 pages adds three children: a tree of 3+9+27 = 39 items, a single chain of 7,
	 * and 15+225 = 240 items.
	 */
	private MediaMenuItem createPodcastTestMenu() {
		MediaMenuItem root = new MediaMenuItem();
		root.setTitle("Podcast-Test");
		root.setId("root");
		root.setType(30);

		final int pages = 6;

		for (int i = 1; i <= pages; i++) {
			MediaMenuItem next = new MediaMenuItem().title("Normal page - " + i + " of " + pages).subTitle("with 2 sub pages #" + i).id("someId_" + i).type(31);

			createSubItemsRecursive(next, "Sub page", 2, 3);
			root.addSubItem(next);

			next = new MediaMenuItem().title("Very deep sub items").subTitle("with 6 sub pages").id("someId2_" + i).type(31);
			createSubItemsRecursive(next, "Sub page", 6, 1);
			root.addSubItem(next);

			next = new MediaMenuItem().title("Page with many pages").subTitle("with 5 pages").id("someId3_" + i).type(31);
			createSubItemsRecursive(next, "Sub page", 1, 15);
			root.addSubItem(next);
		}

		return root;
	}

	private MediaMenuItem createTestMenu() {
		MediaMenuItem root = new MediaMenuItem();
		root.setTitle("Test");
		root.setId("root");
		root.setType(30);

		createSubItemsRecursive(root, "Test-", 3, 3);
		return root;
	}

	/**
	 * Builds layers from level down to 0, countPerLevel children per node, so (3, 3) in
	 * createTestMenu yields 3+9+27+81 = 120 items; a negative level adds nothing. Ids grow by
	 * level, e.g. "Test--3#0", "Test--3-2#0", down to "final Test--3-2-1-0#0".
	 */
	private void createSubItemsRecursive(MediaMenuItem item, String prefix, int level, int countPerLevel) {
		if (level >= 0) {
			for (int i = 0; i < countPerLevel; i++) {
				String pref = prefix;
				// Inside the level >= 0 guard this is only level 0, marking leaves.
				if (level <= 0) {
					pref = "final " + prefix;
				}
				MediaMenuItem next = new MediaMenuItem();
				String idPref = pref + "-" + level + "#" + i;
				next.setTitle(idPref + " of " + countPerLevel);
				next.setId(idPref);
				next.setType(31);
				item.addSubItem(next);
				if (level > 0) {
					createSubItemsRecursive(next, prefix + "-" + level, level - 1, countPerLevel);
				}
			}
		}
	}

	private void saveRootMediaItem(final MediaMenuItem root,
			final HandlerWrapper handler, final Runnable onComplete) {
		// The backup runs off the caller's thread; onComplete is posted through the handler only
		// after it returns.
		Thread thr = new Thread(new Runnable() {

			@Override
			public void run() {
				storageDAO.backupSerializableToTemp(AutoMusicService.AUTO_MENU_STORAGE, root);
				handler.post(onComplete);
			}
		}, "save androdi auto menu");
		thr.start();
	}

	private void loadTestMenu(Context context, StationProfile profile, NavigationControl control, HandlerWrapper handler,
			Runnable onComplete) {
	}

	private void saveDefaultAutoImage(StationProfile profile, Context context) {
		// A null profile writes nothing; commit writes synchronously and its result is ignored.
		if (profile != null) {
			String logoImage = profile.getIconUrl();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_DEFAULT_LOGO_IMAGE_URL, logoImage).commit();
		}
	}

	private void savePodcastsUrl(NavigationControl control, Context context) {
		// A null control writes nothing.
		if (control != null) {
			MenuItem podcasts = control.findByName("Podcasts");
			String podcastsUrl = podcasts.getNextScreenUrl();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PODCAST_URL, podcastsUrl)
					.commit();
		}
	}

	@Override
	public String getName() {
		return "Android Auto Test";
	}

	@Override
	public String getDescription() {
		return "Test for Android Auto and AudioMusicServicce";
	}

}
