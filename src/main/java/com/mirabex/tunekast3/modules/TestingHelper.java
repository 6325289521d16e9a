/*
 * Forwards the app's test hooks to whichever Tester is currently set, and keeps the testing
 * switches in the default shared preferences. When no tester is set, test does nothing and
 * prepareTestData returns its input unchanged, so the hooks cost the app nothing.
 */
package com.mirabex.tunekast3.modules;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.test.Tester;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Hands the app's test points to the current in-app tester, if any.
 */
@Singleton
public class TestingHelper {
	/**
	 * Feature codes are appended to the key prefix, so FEATURE_DEBUG is stored under
	 * TESTING_FEATURE_2.
	 */
	public static final int FEATURE_AUTO_START_TESTING = 1;
	public static final int FEATURE_DEBUG = 2;

	private static final String AUTO_TESTING = "auto_testing";
	private static final String FEATURE = "TESTING_FEATURE_";

	@Inject
	private Application application;

	/**
	 * Volatile and read once into a local in test and prepareTestData, so a setCurrentTester(null)
	 * from another thread between the null check and the call cannot cause a NullPointerException.
	 */
	private volatile Tester currentTester;

	public void test(int testPoint, Object... args) {
		Tester tester = currentTester;
		if (tester != null) tester.executeTest(testPoint, args);
	}

	@SuppressWarnings("unchecked")
	public <T> T prepareTestData(int testPoint, T inputData, Object... args) {
		Tester tester = currentTester;
		return tester == null ? inputData : (T) tester.prepareTestData(testPoint, inputData, args);
	}

	/** The auto_testing preference, or the resource of that name when none is stored. */
	public boolean isAutoTesting() {
		return preferences().getBoolean(AUTO_TESTING, application.getResources().getBoolean(R.bool.auto_testing));
	}

	public Tester getCurrentTester() {
		return currentTester;
	}

	public void setCurrentTester(Tester tester) {
		currentTester = tester;
	}

	public boolean isEnabled(int feature) {
		// False until switchFeature has stored a value.
		return preferences().getBoolean(FEATURE + feature, false);
	}

	public void switchFeature(int feature, boolean enabled) {
		// Commit writes synchronously, so isEnabled sees the new value as soon as this returns.
		preferences().edit().putBoolean(FEATURE + feature, enabled).commit();
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(application);
	}
}
