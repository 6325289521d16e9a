package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.axhive.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * App-wide state shared by all screens: whether an ad is showing, which screen runs and whether
 * the app is in the background.
 */
public class MirabexAppUtils {
	private static final String SHOWING_AD = "SHOWING_AD";

	private static boolean showingAd;
	private static boolean radioInBackground = true;
	private static String runningInstance;

	public static boolean isShowingAd() {
		return showingAd;
	}

	public static void setShowingAd(boolean showing, Context context) {
		showingAd = showing;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SHOWING_AD, showing).commit();
	}

	/** Reads back the state kept in preferences, as after the process was recreated. */
	public static void restore(Context context) {
		showingAd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOWING_AD, false);
	}

	public static void setRunningInstance(Activity activity, boolean running) {
		runningInstance = running ? activity.getClass().getName() : null;
	}

	/**
	 * Records whether the app is in the background; on a change the collapsible hears of it.
	 */
	public static void setRadioInBackground(boolean inBackground, LocationProvider locationProvider,
			HandlerWrapper handlerWrapper, MirabexHttpUtils httpUtils, Context context, Collapsible collapsible,
			OmnitureHelper omnitureHelper) {
		if (radioInBackground == inBackground) return;
		radioInBackground = inBackground;
		LogFactory.get().i(MirabexAppUtils.class, "in background = " + inBackground + ", " + runningInstance);
		if (inBackground) {
			collapsible.onGoBackground();
		} else {
			collapsible.onGoForeground();
		}
	}

	/** Null when the bytes are not an image. */
	public static Bitmap loadNonPurgeableBitmap(byte[] data) {
		if (data == null) return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String encodeParameter(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
