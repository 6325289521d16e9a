/*
 * Runs a periodic load-and-update cycle for a model through a ModelAdapter and a UIAdapter. A
 * java.util.Timer ticks every TIMER_STEP ms and drives a state machine: WAITING counts down the
 * polling time, the loading states start an asynchronous load, and UPDATING waits until the load
 * callbacks return to WAITING with a fresh countdown. A version counter, bumped by each load,
 * setModel and finish, lets callbacks drop results that a newer load, model change or stop has
 * superseded.
 */
package com.mirabex.tunekast3.polling;

import android.app.Activity;

import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PollingController<T> {

	/**
	 * Cycle states; changed only through changeState so lastChangeStateTime records entry time.
	 */
	private static final int WAITING = 10001;
	private static final int LOADING = 10002;
	private static final int UPDATING = 10003;
	private static final int LOADING_BY_TIME = 10004;

	public static final int REASON_TIMEOUT = 1;
	public static final int REASON_FORCE = 2;

	private static final int TIMER_STEP = 2000;
	/**
	 * After this long in UPDATING, checkStateTime logs an error and resets the timestamp, so the
	 * error repeats every 30 s while the state stays.
	 */
	private static final int MAX_UPDATE_TIME_STATE = 30 * 1000;
	private static final int MIN_POLLING_TIME = 1000;

	// check state every step ms
	private Timer mainTimer;
	/**
	 * Milliseconds left before a timed load, reduced by TIMER_STEP per tick.
	 */
	private int timer;
	private long lastChangeStateTime;
	private int state;
	private boolean isStarted = false;
	private ModelAdapter<T> modelAdapter;
	private T model;
	private UIAdapter<T> uiAdapter;
	private int modelVersionCounter = 0;
	protected boolean forceRefreshOnStart;
	protected Activity activity;

	public PollingController() {

	}

	public void start(Activity activity, ModelAdapter<T> modelAdapter,
			UIAdapter<T> uiAdapter, boolean forceRefreshOnStart) {

		LogFactory.get().i(PollingController.class, "Start polling");
		this.activity = activity;

		// A second start while running only updates activity; adapters and timer stay unchanged.
		if (!isStarted) {

			LogFactory.get().i(PollingController.class,
					"Start polling yes, started");
			this.forceRefreshOnStart = forceRefreshOnStart;

			this.modelAdapter = modelAdapter;
			this.uiAdapter = uiAdapter;

			mainTimer = new Timer("PollingTimer");
			// First tick after TIMER_STEP ms, then every TIMER_STEP ms on the timer's own thread.
			mainTimer.scheduleAtFixedRate(
					createTimerTask(modelAdapter.getPollingTime(model)),
					TIMER_STEP, TIMER_STEP);

			isStarted = true;
		}
	}

	/**
	 * Sets the adapters that loads use without starting the timer, as in metadata mode.
	 */
	protected void setAdapters(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter) {
		this.modelAdapter = modelAdapter;
		this.uiAdapter = uiAdapter;
	}

	public void finish() {

		LogFactory.get().i(PollingController.class, "Finish poolong");

		if (mainTimer != null) {
			mainTimer.cancel();
			mainTimer = null;
		}

		// Bumping the version makes in-flight load callbacks ignore their results.
		increaseModelVersion();
		isStarted = false;
	}

	protected void changeState(int newState) {
		if (this.state != newState)
			this.lastChangeStateTime = Calendar.getInstance()
					.getTimeInMillis();

		this.state = newState;
	}

	private void checkStateTime() {
		long currentDate = Calendar.getInstance().getTimeInMillis();
		long dt = currentDate - lastChangeStateTime;

		if (state == UPDATING) {
			if (dt > MAX_UPDATE_TIME_STATE) {
				LogFactory.get().e(
						PollingController.class,
						"Polling controller ("
								+ this.getClass().getSimpleName()
								+ ") are to long in Update state (" + dt + ")");
				lastChangeStateTime = Calendar.getInstance()
						.getTimeInMillis();
			}
		}
	}

	private TimerTask createTimerTask(int polling) {
		changeState(WAITING);
		// Example: polling 5000 counts 3000, 1000, then -1000 on the third tick, moving to
		// LOADING_BY_TIME; the load starts on the fourth tick, about 8 s after start. Polling 500
		// gives Integer.MAX_VALUE, about 25 days of ticks.
		timer = polling < MIN_POLLING_TIME ? Integer.MAX_VALUE : polling;

		return new TimerTask() {
			@Override
			public void run() {
				// A pending forced refresh overrides the current state, so the load starts on this
				// tick.
				if (forceRefreshOnStart) {
					LogFactory.get().i(PollingController.class,
							"timer task: fource frerash");
					changeState(LOADING);
				}

				switch (state) {
				case WAITING:
					timer -= TIMER_STEP;
					if (timer <= 0) {
						changeState(LOADING_BY_TIME);
					}
					break;

				// While a load is out, ticks do nothing; its callbacks return the state to
				// WAITING.
				case UPDATING:
					break;

				case LOADING_BY_TIME:
					changeState(UPDATING);
					loadContentAndUpdateUI(REASON_TIMEOUT);

					if (forceRefreshOnStart)
						forceRefreshOnStart = false;
					break;

				case LOADING:
					changeState(UPDATING);
					loadContentAndUpdateUI(REASON_FORCE);

					if (forceRefreshOnStart)
						forceRefreshOnStart = false;
					break;
				}

				checkStateTime();
			}
		};
	}

	protected void loadContentAndUpdateUI(final int caseOfLoading) {
		LogFactory.get().i(PollingController.class, "loadNavigation");
		// Version of this load; a later load, setModel or finish makes it stale.
		final int modelVersion = increaseModelVersion();

		modelAdapter.load(modelAdapter.getPollingUrl(model), caseOfLoading,
				new DataCallback<T>() {
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						LogFactory.get().i(PollingController.class,
								"loadNavigation: onTimeout " + exception);
						// Timeouts and errors go back to WAITING, so the next attempt comes one
						// polling time later.
						changeState(WAITING);

						timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE
								: modelAdapter.getPollingTime(model);
					}

					@Override
					public void onReady(final T data) {
						LogFactory.get().i(PollingController.class,
								"loadNavigation: onReady");

						// Results of a superseded load are dropped.
						if (modelVersion == getModelVersionCounter()) {
							boolean isUpdated = modelAdapter.isUpdated(model,
									data);
							if (isUpdated) {
								// The model is replaced before additional content loads, so later
								// polling URL and time lookups use the new data.
								model = data;
								final Runnable onUpdateFinished = new Runnable() {
									public void run() {
										changeState(WAITING);
										timer = modelAdapter
												.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE
												: modelAdapter
														.getPollingTime(model);
									}
								};

								modelAdapter.loadAdditionalContent(
										data,
										caseOfLoading,
										new Runnable() {
											@Override
											public void run() {
												LogFactory
														.get()
														.i(PollingController.class,
																"loadNavigation: additional loaded.");

												// Checked again because additional content loads
												// asynchronously and the version may have moved on
												// meanwhile.
												if (modelVersion == getModelVersionCounter()) {
													// onUpdateFinished returns to WAITING with the new
													// model's polling time.
													uiAdapter.updateUI(model,
															onUpdateFinished);
												}
											}
										});
							} else {
								changeState(WAITING);

								timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE
										: modelAdapter.getPollingTime(model);
							}
						}
					}

					@Override
					public void onError(Exception exception) {
						LogFactory.get().i(PollingController.class,
								"loadNavigation: onError = " + exception);
						changeState(WAITING);
						timer = modelAdapter.getPollingTime(model) < MIN_POLLING_TIME ? Integer.MAX_VALUE
								: modelAdapter.getPollingTime(model);
					}
				});
	}

	/**
	 * Synchronized because the counter is changed from the timer thread and from callers of
	 * setModel and finish.
	 */
	public synchronized int getModelVersionCounter() {
		return modelVersionCounter;
	}

	private synchronized int increaseModelVersion() {
		modelVersionCounter++;
		return modelVersionCounter;
	}

	public T getModel() {
		return model;
	}

	public void setModel(T model) {
		increaseModelVersion();
		this.model = model;
	}
}
