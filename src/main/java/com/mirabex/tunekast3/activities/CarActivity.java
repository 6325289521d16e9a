/*
 * Runs a full-screen car mode that shows the audio playback state and lets touch gestures on the
 * background control playback, volume and weather audio. onCreate wires up the exit button and a
 * GestureDetector, sizes the exit button and queues the sliding open animation. It then sets the
 * status label from the controller's current UI state before registering a receiver that keeps the
 * label updated from audio broadcasts. Closing runs a sliding close animation once, after which
 * the parent activity pops this one. When finishing, onPause broadcasts that car mode closed, and
 * onDestroy unregisters the receiver.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Must be hosted as a child of a BaseExtendedActivity, because the end of the close animation
 * casts getParent() to that type and asks it to pop this activity.
 */
public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

    @Inject
    private AudioServiceController controller;
    @Inject
    private TestingHelper testingHelper;
    @InjectView(R.id.car_mode_status_label)
    private TextView playStatusLabel;
    private RelativeLayout rootLayout;
    @InjectView(R.id.car_mode_background)
    private View backgroundImage;
    private GestureDetector detector;
    @InjectView(R.id.car_mode_exit)
    private View exitButton;
    /**
     * Width in pixels treated as the full range of a horizontal scroll in onScroll. Every
     * setupSizes call overwrites it.
     */
    private float screenWidth;
    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private StorageDAO storageDAO;

    /**
     * Maps audio broadcasts onto three labels: buffering and resume actions show connecting, play
     * actions show playing, and pause and stop show stopped. RECONNECTED_STREAM leaves the label
     * unchanged and shows a big toast instead.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (AudioUiController.BUFFERING_RADIO.equals(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
            }
        }
    };

    /**
     * Must list every action the receiver handles, since an action left out here never reaches
     * onReceive.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
        intentFilter.addAction(AudioUiController.PLAY_EPISODE);
        intentFilter.addAction(AudioUiController.PLAY_RADIO);
        intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
        intentFilter.addAction(AudioUiController.PAUSE_RADIO);
        intentFilter.addAction(AudioUiController.RESUME_EPISODE);
        intentFilter.addAction(AudioUiController.STOP_EPISODE);
        intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);

        return intentFilter;
    }

    private void changeStatus(final int stringId) {
        // Defers the label update by posting it through handlerWrapper, so the text is set when
        // that runnable runs rather than during this call.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                playStatusLabel.setText(stringId);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_mode_activity);

        // The caller may pass its own width in the ScreenWidth extra, otherwise the display width
        // is used. Either value applies only until the open animation ends and setupSizes reruns
        // with the measured root width.
        int intentWidth = getIntent().getIntExtra("ScreenWidth",
                getResources().getDisplayMetrics().widthPixels);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        detector = new GestureDetector(new CustomGestureDetector());

        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch on the background is fed to the detector, and returning false leaves
                // the event unconsumed by this listener.
                detector.onTouchEvent(event);
                return false;
            }
        });

        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                getShareOpenAnimationChain().startAnimation();
            }
        });

        setupAudioStatusBar();
        setupSizes(intentWidth);
    }

    private void setupAudioStatusBar() {
        // With no media service the label shows stopped and the controller's UI state is not read.
        // The receiver is still registered below in both cases.
        if (!controller.getRawIsMediaServiceAvailable()) {
            changeStatus(R.string.car_mode_status_stopped);
        } else {

            String controllerUiState = controller.getCurrentUiState();

            // An empty or null state shows connecting. An unrecognized state and
            // RECONNECTED_STREAM both fall to stopped, whereas the receiver answers
            // RECONNECTED_STREAM with a toast and no label change.
            if (TextUtils.isEmpty(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_RADIO.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_EPISODE.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.BUFFERING_EPISODE_PERCENT.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PLAY_RADIO.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.PLAY_EPISODE.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if (AudioUiController.PAUSE_RADIO.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.RESUME_EPISODE.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if (AudioUiController.PAUSE_EPISODE.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.STOP_EPISODE.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if (AudioUiController.RECONNECTED_STREAM.equals(controllerUiState)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else {
                changeStatus(R.string.car_mode_status_stopped);
            }
        }

        // Registered after the initial label is set, so later broadcasts override it. onDestroy
        // unregisters it.
        audioServiceReceiver.registerReceiver(this, getIntentFilter());
    }

    /**
     * Looked up lazily and cached. onDestroy clears the cache, so the next call looks the view up
     * again.
     */
    private RelativeLayout getLayout() {
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
        }
        return rootLayout;
    }

    private AnimationsChain getShareOpenAnimationChain() {
        return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                getLayout().setVisibility(View.VISIBLE);
                // Recomputes the sizes from the measured width of the now-visible root layout,
                // replacing the width used in onCreate.
                setupSizes(getLayout().getMeasuredWidth());
            }
        });
    }

    private void setupSizes(float width) {
        float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);

        this.screenWidth = width;

        float exitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
        float exitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);

        // Example, if the dimensions were default width 320, exit width 64 and exit height 32: d =
        // 0.2 and aspect = 0.5, so for width 1080 the button becomes 216 x 108 px. The button
        // keeps its share of the width and its proportions.
        float aspect = exitHeight / exitWidth;
        float d = exitWidth / defaultWidth;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.exitButton.getLayoutParams();
        float w = d * width;

        float h = w * aspect;
        params.width = (int) (w);
        params.height = (int) (h);
        this.exitButton.setLayoutParams(params);

        uiCalculations.setup(R.id.car_mode_background_play, this);
        uiCalculations.setup(R.id.car_mode_background_volume, this);
        uiCalculations.setup(R.id.car_mode_background_weather, this);
    }

    @Override
    protected void onPause() {
        // The closed broadcast goes out only when the activity is finishing, not on an ordinary
        // pause. It is sent through the application context with EXTRA_CAR_MODE_TYPE set to
        // CAR_MODE.
        if (isFinishing()) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.SAMPLE_USER.actionCarModeClosed");
            intent.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.CAR_MODE);
            getApplicationContext().sendBroadcast(intent);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private AnimationsChain getShareCloseAnimationChain() {
        return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                super.onAnimationStart(animation);
            }

            // When the slide-out ends, the parent removes this activity. The close animation is
            // the only path shown that pops it.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((BaseExtendedActivity) getParent()).popActivity();
            }
        });
    }

    /**
     * Set on the first close request and never reset, so the close animation runs at most once per
     * instance however often the exit button is pressed.
     */
    private boolean closePressed;

    @Override
    public void closeActivity() {
        if (!closePressed) {
            closePressed = true;
            getShareCloseAnimationChain().startAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the cached root view so this instance does not keep holding it.
        rootLayout = null;
        audioServiceReceiver.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Gesture handlers for the background image. Each one returns false, and only double tap,
     * scroll and confirmed single tap have any effect.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {

            // Weather audio needs the location preference on, an enabled location provider and a
            // known latest location. Each missing condition shows its own message and nothing else
            // happens.
            if (!preferences.getBoolean(getString(R.string.pref_location_service), false)) {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
            } else {
                if (locationProvider.isAnyLocationProviderEnabled()) {
                    LocationPair locationPair = locationProvider.getLatestLocationPair();

                    if (locationPair != null) {
                        final AudioServiceController audioController = audioUiController.getController();

                        // If weather audio is already playing, a double tap does nothing.
                        if (!audioController.isWeatherAudioPlay()) {
                            audioController.startWeatherAudio(new WeatherAudioListener() {
                                // Holds the audio service state handed over through
                                // setStoredAudioServiceState, so that onAudioStopped can pass it
                                // back to restoreCurrent.
                                private Object audioServiceStoreData;

                                @Override
                                public void setStoredAudioServiceState(Object data) {
                                    this.audioServiceStoreData = data;
                                }

                                @Override
                                public void onFailReceiveWeather() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
                                }

                                @Override
                                public void onFailReceiveLocation() {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                                }

                                @Override
                                public void onAudioStopped() {
                                    audioController.restoreCurrent(audioServiceStoreData);
                                }

                                @Override
                                public void onErrorFromService(String errorMessage) {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
                                }
                            });
                        }
                    } else {
                        DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                    }
                } else {
                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the old x minus the new x, so a drag to the right gives a negative
            // distance and a positive val, which raises the volume. Example: screenWidth 1000,
            // distanceX -100 and max volume 15 give val 0.1 and a step of 1.5, truncated to 1, so
            // volume 7 becomes 8. Any single event that moves fewer than screenWidth / maxVolume
            // pixels changes nothing.
            float val = -(distanceX / screenWidth);

            int newVolume = CarActivity.this.controller.getVolume() + ((int) ((CarActivity.this.controller.getMaxVolume() * val)));

            LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
            CarActivity.this.controller.setVolume(newVolume);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The toggle decision looks only at radio playback, so any other playback state is not
            // consulted.
            if (CarActivity.this.controller.isRadioPlaying()) {
                CarActivity.this.controller.pauseRadio();
                LogFactory.get().i(CarActivity.class, "Pause");
            } else {
                CarActivity.this.controller.playRadio();
                LogFactory.get().i(CarActivity.class, "Play");
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Asks whether to use the current location and stores the answer in the location-service
     * preference. The positive button carries the don't-allow label and stores false, while the
     * negative button carries the ok label and stores true. Cancelling the dialog counts as no.
     * Either callback may be null and is then skipped.
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_your_current_location_message);

        builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // commit writes the preference synchronously before the callback runs, so the
                // callback already sees the new value.
                preferences.edit().putBoolean(getString(R.string.pref_location_service), false).commit();

                if (onDialogNo != null) {
                    onDialogNo.run();
                }
            }
        }).setNegativeButton(R.string.use_your_current_location_ok_button,

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preferences.edit().putBoolean(getString(R.string.pref_location_service), true).commit();

                        if (onDialogYes != null) {
                            onDialogYes.run();
                        }
                    }
                }
        ).setCancelable(true).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        preferences.edit().putBoolean(getString(R.string.pref_location_service), false).commit();
                        if (onDialogNo != null) {
                            onDialogNo.run();
                        }
                    }
                }

        ).create().show();
    }

    /**
     * Back cannot dismiss this dialog, so only its buttons close it. The settings button shows a
     * message when launchGPSOptions returns false.
     */
    public void showGPSSettingsDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.gps_disabled_all_providers).setCancelable(false)
                .setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (!locationProvider.launchGPSOptions()) {
                                    DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
                                }
                            }
                        }
                ).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // cancel() fires the OnCancelListener below, which dismisses the dialog.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

}
