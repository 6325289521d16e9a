package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.StationProfileJsonParser;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Loads the station profile, then opens the main screen. Without a network the profile stored
 * by an earlier start is used; without either the error is shown.
 */
public class SplashActivity extends RoboActivity {

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private StorageDAO storageDAO;

	/**
	 * Fetches the profile from the station_url setting (a stored preference of that name wins over
	 * the resource) and stores it.
	 */
	public static StationProfile loadStationProfile(Context context, MirabexHttpUtils httpUtils, StorageDAO storageDAO)
			throws Exception {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("station_url",
				context.getString(R.string.station_url));
		StationProfile profile = new StationProfileJsonParser().parse(httpUtils.get(url), url);
		storageDAO.storeData(profile);
		return profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					loadStationProfile(SplashActivity.this, mirabexHttpUtils, storageDAO);
				} catch (Exception e) {
					LogFactory.get().e(SplashActivity.class, "Fail to load station profile", e);
					if (storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE) == null) {
						error = "Can't load the station: " + e.getMessage();
					}
				}
				final String message = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) return;
						if (message != null) {
							DialogUtils.showMessageBox(SplashActivity.this, message);
						} else {
							startActivity(new Intent(SplashActivity.this, MainActivity.class));
							finish();
						}
					}
				});
			}
		}, "StationProfileLoad").start();
	}
}
