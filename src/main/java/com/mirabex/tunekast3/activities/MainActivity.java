/*
 * Builds the main screen in onCreate: it attaches the shared player bar, then starts polling for
 * the now-playing model when a stored station profile exists, and each polled model replaces the
 * page factory and redraws its current page. Touches on the now-playing container go through a
 * gesture detector that turns taps into click checks and horizontal flings into page changes
 * within the factory's page count. Car mode is pushed as a child activity at the very end of
 * onCreate, after the content view exists, because pushActivity hides the container's top child.
 * onDestroy stops the polling, detaches the player bar and disposes of the factory.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

/**
 * The main screen: the radio player bar and the now-playing block, whose pages a horizontal swipe
 * turns. Car mode opens over it when its intent asks for it or comes from a car dock.
 */
public class MainActivity extends BaseExtendedActivity {

	/**
	 * An intent whose extra under this key equals CAR_MODE opens car mode on start.
	 */
	public static final String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";
	public static final String CAR_MODE = "CarMode";

	/**
	 * Static, so it outlives any one instance; onDestroy clears it.
	 */
	public static boolean mainActivityRunning;

	@Inject
	private AudioUiController audioUiController;
	@Inject
	private CurrentPlayingPollingController pollingController;

	private ViewGroup radioPlayer;
	private ViewGroup currentMasterContainer;
	/**
	 * Null until the first polled model arrives, which is why every gesture handler checks it
	 * first.
	 */
	private CurrentMasterFactory currentMasterFactory;
	private AtlasCache atlasCache;

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onRestore() {
	}

	@Override
	protected void onSave() {
	}

	/** The shared controllers are ready only after super.onCreate, so the screen is built here. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		radioPlayer = (ViewGroup) findViewById(R.id.main_player);
		audioUiController.addRadioPlayerView(radioPlayer, (ViewGroup) findViewById(R.id.main_root));

		// Created once per activity and handed to each factory that showCurrentMaster builds.
		atlasCache = new AtlasCache(this);
		currentMasterContainer = (ViewGroup) findViewById(R.id.current_master_container);
		final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown keeps the detector receiving the rest of the gesture;
				// without it no tap or fling would be reported.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (currentMasterFactory != null) currentMasterFactory.checkClick(e);
				return true;
			}

			/** A swipe left shows the next page, a swipe right the previous one. */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only flings that are more horizontal than vertical turn pages; the rest return
				// false.
				if (currentMasterFactory == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
				// For example, on page 2 a leftward fling (velocityX -800) asks for page 3; with 3
				// pages that is out of range, so nothing changes, but the fling still counts as
				// handled.
				int page = currentMasterFactory.getCurrentPageNumber() + (velocityX < 0 ? 1 : -1);
				if (page >= 0 && page < currentMasterFactory.getPageQuantity()) {
					currentMasterFactory.setCurrentPageNumber(page);
					showCurrentPage();
				}
				return true;
			}
		});
		gestures.setOnDoubleTapListener(null); // every tap is a tap
		// With long press off, a held finger still ends in onSingleTapUp instead of being taken as
		// a long press.
		gestures.setIsLongpressEnabled(false);
		currentMasterContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestures.onTouchEvent(event);
			}
		});

		// The profile comes from storage only; without one no polling starts and the container
		// stays empty.
		StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
		if (profile != null) {
			pollingController.start(this, new CurrentMasterModelAdapter(mirabexHttpUtils, profile),
					new UIAdapter<CurrentMaster>() {
						@Override
						public void updateUI(final CurrentMaster model, final Runnable onFinished) {
							// The view work is posted through handlerWrapper, and onFinished runs
							// only after the page is shown, so the polling controller hears of
							// completion after the redraw.
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									showCurrentMaster(model);
									onFinished.run();
								}
							});
						}
					}, true);
		}

		// Either the extra or a car-dock category opens car mode.
		if (CAR_MODE.equals(getIntent().getStringExtra(EXTRA_CAR_MODE_TYPE))
				|| getIntent().hasCategory(Intent.CATEGORY_CAR_DOCK)) {
			Intent carMode = new Intent(this, CarActivity.class);
			carMode.putExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
			pushActivity(carMode);
		}
	}

	private void showCurrentMaster(CurrentMaster model) {
		// The old factory is disposed of before the new one replaces it, so only one is live at a
		// time.
		if (currentMasterFactory != null) currentMasterFactory.dispose();
		currentMasterFactory = new CurrentMasterFactory(this, model, atlasCache,
				getResources().getDisplayMetrics().widthPixels);
		showCurrentPage();
	}

	private void showCurrentPage() {
		// Clearing first keeps exactly one page in the container.
		currentMasterContainer.removeAllViews();
		currentMasterContainer.addView(currentMasterFactory.createPage(currentMasterFactory.getCurrentPageNumber()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		audioUiController.updateViewAfterResume();
	}

	@Override
	protected void onDestroy() {
		// Polling stops before the factory is disposed of in the line below.
		pollingController.finish();
		audioUiController.removeRadioPlayerView(radioPlayer);
		if (currentMasterFactory != null) currentMasterFactory.dispose();
		mainActivityRunning = false;
		super.onDestroy();
	}
}
