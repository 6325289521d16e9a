/*
 * Follows the device location while the user allows it. start() takes the answer from
 * AllowedStorage, or asks the delegate when none is stored, and then requestUpdates() registers
 * one listener on each enabled GPS or network provider; stop() clears the started flag and removes
 * it. The listener keeps the latest fix, which getLatestLocationPair() compares with the
 * providers' last known fixes. With no provider enabled, the delegate is offered the location
 * settings.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * The device location, followed only while the user allows it.
 */
@Singleton
public class LocationProvider {
	/**
	 * Minimum time between updates, 60 × 1000 = 60,000 ms; MIN_DISTANCE below is the minimum move
	 * in metres.
	 */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 100;

	@Inject
	private Application application;

	private AllowedStorage allowedStorage;
	private AllowLocationDelegate allowLocationDelegate;
	private boolean started;
	private Location lastLocation;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public void setAllowedStorage(AllowedStorage allowedStorage) {
		this.allowedStorage = allowedStorage;
	}

	public void setAllowLocationDelegate(AllowLocationDelegate delegate) {
		this.allowLocationDelegate = delegate;
	}

	/**
	 * Asks the delegate when no answer is stored, then follows every enabled provider if allowed.
	 * With none enabled the delegate is asked to open the location settings.
	 */
	public void start() {
		started = true;
		Boolean allowed = allowedStorage == null ? null : allowedStorage.getAllowed();
		// Asks only when nothing is stored; a stored false skips both branches and nothing is
		// registered. Both answer runnables write to allowedStorage, so a delegate is only usable
		// with storage set as well.
		if (allowed == null && allowLocationDelegate != null) {
			allowLocationDelegate.showDialog(new Runnable() {
				@Override
				public void run() {
					allowedStorage.setAllowed(true);
					requestUpdates();
				}
			}, new Runnable() {
				@Override
				public void run() {
					allowedStorage.setAllowed(false);
				}
			});
		} else if (Boolean.TRUE.equals(allowed)) {
			requestUpdates();
		}
	}

	private void requestUpdates() {
		// A dialog answer can arrive after stop(); this check keeps it from registering the
		// listener again.
		if (!started) return;
		if (!isAnyLocationProviderEnabled()) {
			if (allowLocationDelegate != null) {
				final AllowLocationDelegate delegate = allowLocationDelegate;
				delegate.showEnableGPSDialog(new Runnable() {
					@Override
					public void run() {
						// When the settings screen cannot be opened, the delegate is told instead.
						if (!launchGPSOptions()) delegate.cantOpenEnableGPSDialog();
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			return;
		}
		try {
			for (String provider : enabledProviders()) {
				// Updates arrive on the main looper, and one listener serves every provider, so
				// lastLocation holds whichever fix came last.
				manager().requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			LogFactory.get().e(LocationProvider.class, "No location permission", e);
		}
	}

	public void stop() {
		started = false;
		// One call removes the listener from every provider it was registered on.
		manager().removeUpdates(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isAnyLocationProviderEnabled() {
		return !enabledProviders().isEmpty();
	}

	private List<String> enabledProviders() {
		List<String> providers = new ArrayList<String>();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager().isProviderEnabled(provider)) providers.add(provider);
		}
		return providers;
	}

	/** The latest location seen, else the newest one an enabled provider knows; null when none. */
	public LocationPair getLatestLocationPair() {
		Location best = lastLocation;
		try {
			for (String provider : enabledProviders()) {
				Location known = manager().getLastKnownLocation(provider);
				// Keeps the fix with the greatest time; e.g. lastLocation at time 1000 and a GPS
				// fix at time 2000 give the GPS fix.
				if (known != null && (best == null || known.getTime() > best.getTime())) best = known;
			}
		} catch (SecurityException e) {
			LogFactory.get().e(LocationProvider.class, "No location permission", e);
		}
		return best == null ? null : new LocationPair(best.getLatitude(), best.getLongitude());
	}

	/** Opens the location settings; false when they cannot be opened. */
	public boolean launchGPSOptions() {
		try {
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// Application context, not from an activity.
			application.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private LocationManager manager() {
		return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}
}
