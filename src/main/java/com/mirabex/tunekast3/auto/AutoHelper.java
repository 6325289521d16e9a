/*
 * Builds the car menu tree off the UI thread from the stored station profile, or from a freshly
 * loaded one when none is stored. The tree is saved to temp storage under
 * AutoMusicService.AUTO_MENU_STORAGE and posted to the callback. A section appears only when its
 * profile URL is non-empty. The traffic and podcast documents are fetched and parsed synchronously
 * inside buildMenu, so a failure in either drops the whole menu and posts null. Each item's type
 * number becomes the prefix of its media id.
 */
package com.mirabex.tunekast3.auto;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.parsers.TrafficMasterJsonParser;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Builds the car menu tree from the station's documents.
 */
public class AutoHelper {
	/** Tag holding the time of an item's last load, in ms. */
	public static final int TAG_LAST_UPDATE = 20;

	@Inject
	private StorageDAO storageDAO;
	@Inject
	private MirabexHttpUtils httpUtils;

	/**
	 * Off the UI thread: builds the root with Stream, Weather, Traffic and Podcasts, keeps it in
	 * the temp store and posts the callback with it, or with null when it fails.
	 */
	public void createMenu(final Context context, final HandlerWrapper handlerWrapper,
			final RunnableWithParams<MediaMenuItem> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null when building throws; the temp backup is then skipped and the
				// callback receives null.
				MediaMenuItem root = null;
				try {
					root = buildMenu(context);
					storageDAO.backupSerializableToTemp(AutoMusicService.AUTO_MENU_STORAGE, root);
				} catch (Exception e) {
					LogFactory.get().e(AutoHelper.class, "Fail to create menu", e);
				}
				// The parameter is set before posting, so the callback runs on the handler's
				// thread with the result already in place.
				callback.setParam(root);
				handlerWrapper.post(callback);
			}
		}, "AutoMenuLoad").start();
	}

	private MediaMenuItem buildMenu(Context context) throws Exception {
		StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
		// Loading over the network also stores the profile; any exception from it ends the whole
		// build.
		if (profile == null) profile = SplashActivity.loadStationProfile(context, httpUtils, storageDAO);

		// The root is stamped with its build time under TAG_LAST_UPDATE, so a reader can tell how
		// old the tree is.
		MediaMenuItem root = new MediaMenuItem().title(profile.getName()).id("Root").type(0);
		root.putTag(TAG_LAST_UPDATE, Calendar.getInstance().getTimeInMillis());

		// Types used here: 0 root, 10 stream, 50 weather, 60 to 62 traffic, 30 to 32 podcasts.
		MediaMenuItem stream = new MediaMenuItem().title("Stream").subTitle(profile.getName()).id("Stream").type(10);
		stream.setIconUrl(profile.getIconUrl());
		stream.setAudioUrl(profile.getStreamUrl());
		root.addSubItem(stream);

		if (!TextUtils.isEmpty(profile.getWeatherUrl())) {
			// This item has no audio URL and no children; only its media id "50:Weather"
			// identifies it.
			root.addSubItem(new MediaMenuItem().title("Weather").id("Weather").type(50));
		}

		String trafficUrl = profile.getTrafficUrl();
		if (!TextUtils.isEmpty(trafficUrl)) {
			// The traffic document is fetched and parsed right here, so a network or parse failure
			// aborts the menu.
			root.addSubItem(generateTraffic(trafficUrl, new TrafficMasterJsonParser().parse(httpUtils.get(trafficUrl), trafficUrl), context));
		}

		String podcastsUrl = profile.getPodcastsUrl();
		if (!TextUtils.isEmpty(podcastsUrl)) {
			MediaMenuItem podcastsMenu = new MediaMenuItem().title("Podcasts").id("Podcasts").type(30);
			// Expects {"podcasts":[{"title","episodes":[{"title","audioUrl"}]}]}; a missing key
			// throws a JSONException, and the whole menu is dropped.
			JSONArray podcasts = new JSONObject(httpUtils.get(podcastsUrl)).getJSONArray("podcasts");
			for (int i = 0; i < podcasts.length(); i++) {
				JSONObject podcast = podcasts.getJSONObject(i);
				// The podcast title is also its id, so two podcasts with the same title share a
				// media id and findWithId returns the first of them.
				MediaMenuItem podcastMenu = new MediaMenuItem().title(podcast.getString("title")).id(podcast.getString("title")).type(31);
				JSONArray episodes = podcast.getJSONArray("episodes");
				for (int j = 0; j < episodes.length(); j++) {
					JSONObject episode = episodes.getJSONObject(j);
					// Resolved against podcastsUrl so relative links work; the result is both the
					// id and the audio URL, giving media ids such as "32:" followed by the URL.
					String audioUrl = MirabexHttpUtils.resolve(podcastsUrl, episode.getString("audioUrl"));
					MediaMenuItem episodeMenu = new MediaMenuItem().title(episode.getString("title"))
							.subTitle(podcast.getString("title")).id(audioUrl).type(32);
					episodeMenu.setAudioUrl(audioUrl);
					podcastMenu.addSubItem(episodeMenu);
				}
				podcastsMenu.addSubItem(podcastMenu);
			}
			root.addSubItem(podcastsMenu);
		}
		return root;
	}

	/** Off the UI thread: posts the callback with the traffic document, or with null on failure. */
	public void loadTraffic(String url, HandlerWrapper handlerWrapper, RunnableWithParams<TrafficMaster> callback) {
		// Only delegates; the threading and the null-on-failure behaviour belong to TrafficHelper.
		TrafficHelper.loadTraffic(httpUtils, url, handlerWrapper, callback);
	}

	/** The traffic folder: "Play All" and then one item per report. */
	public MediaMenuItem generateTraffic(String url, TrafficMaster master, Context context) {
		// The folder keeps the traffic document URL as its audioUrl and is stamped with the time
		// of this load.
		MediaMenuItem traffic = new MediaMenuItem().title("Traffic").id("Traffic").type(60);
		traffic.setAudioUrl(url);
		traffic.putTag(TAG_LAST_UPDATE, Calendar.getInstance().getTimeInMillis());
		// "Play All" is added first, so it always sits at index 0, ahead of the reports.
		traffic.addSubItem(new MediaMenuItem().title("Traffic: Play All").id("Traffic: Play All").type(61));
		for (TrafficItem item : master.getItems()) {
			// Each report's media id is "62:" followed by the report's own id.
			MediaMenuItem report = new MediaMenuItem().title(item.getTitle()).subTitle(item.getSubTitle()).id(item.getId()).type(62);
			report.setAudioUrl(item.getAudioUrl());
			report.setImageUrl(item.getImageUrl());
			traffic.addSubItem(report);
		}
		return traffic;
	}
}
