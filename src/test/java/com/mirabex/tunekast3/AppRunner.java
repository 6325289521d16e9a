package com.mirabex.tunekast3;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.browse.MediaBrowser;
import android.media.session.PlaybackState;
import android.service.media.MediaBrowserService;
import android.widget.ImageView;

import com.mirabex.tunekast3.activities.AutoTestActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.AutoMusicService;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the host's part only. Starts the launcher and, like a car head unit,
 * binds the media service, all against the station stand-in, and prints what they show. Not part
 * of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner extends AppTestBase {

	@Test
	public void run() {
		System.out.println("== Station stand-in: " + station.url("profile.json"));
		AutoTestActivity launcher = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
		System.out.println("== Launcher opened " + splashIntent.getComponent().getShortClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		Intent[] mainIntent = new Intent[1];
		waitFor("main screen", () -> (mainIntent[0] = shadowOf(splash).getNextStartedActivity()) != null);
		StationProfile profile = (StationProfile) get(StorageDAO.class).restoreDataWithParam(StationProfile.class, false);
		System.out.println("== Splash loaded the profile of \"" + profile.getName() + "\" and opened "
				+ mainIntent[0].getComponent().getShortClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent[0]).setup().get();
		ImageView logo = main.findViewById(R.id.station_image_view);
		waitFor("station logo", () -> logo.getDrawable() != null);
		waitFor("now playing", () -> texts(main.findViewById(R.id.current_master_container)).length() > 1);
		Drawable logoImage = logo.getDrawable();
		System.out.println("== Main screen");
		System.out.println("   station logo: " + logoImage.getIntrinsicWidth() + "x" + logoImage.getIntrinsicHeight()
				+ " from " + profile.getLogoUrl());
		System.out.println("   player bar: " + texts(main.findViewById(R.id.main_player)));
		System.out.println("   now playing: " + texts(main.findViewById(R.id.current_master_container)));

		Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE);
		ComponentName name = new ComponentName(app, AutoMusicService.class);
		AutoMusicService service = Robolectric.buildService(AutoMusicService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(bind));
		List<String> listing = new ArrayList<>();
		MediaBrowser[] browser = new MediaBrowser[1];
		browser[0] = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback() {
			@Override
			public void onConnected() {
				browser[0].subscribe(browser[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
					@Override
					public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
						listing.clear();
						for (MediaBrowser.MediaItem item : children) {
							listing.add(item.getDescription().getTitle() + (item.isBrowsable() ? " >" : ""));
						}
					}
				});
			}
		}, null);
		browser[0].connect();
		waitFor("media service menu", () -> listing.size() > 1);
		PlaybackState state = service.getMediaSession().getController().getPlaybackState();
		System.out.println("== Media service (as a car head unit sees it)");
		System.out.println("   root listing: " + listing);
		System.out.println("   session state: " + (state == null ? "none" : state.getState()));
	}
}
