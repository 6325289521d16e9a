/*
 * Shows a placeholder screen that finishes itself after a delay or when a broadcast arrives,
 * chosen by the EXTRA_STOP_TYPE extra read in onCreate. In the timer modes, createStopTimer starts
 * a Timer that ticks once per second on its own thread. Each tick counts the shared timeout field
 * down by 1000 ms and posts the label update, or the final toast and finish(), to the UI thread.
 * In broadcast mode, a receiver registered for BROADCAST_ACTION_STOP calls finish(). onDestroy
 * cancels the timer and unregisters the receiver if one was registered.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blank activity for background tests.
 */
public class BlankActivityForBackgroundTests extends Activity {
    private TextView titleTextView;
    private TextView callTypeTextView;
    private TextView additionalTextView;


    private Timer timer;
    private BroadcastReceiver stopReceiver;

    public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
    public static final int STOP_TYPE_BY_TIMEOUT = 1;
    public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
    public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
    public static final int STOP_TYPE_BY_BROADCAST = 2;
    public static final String BROADCAST_ACTION_STOP = "com.mirabex.SAMPLE_USER.BROADCAST_ACTION_STOP";
    /* 30 sec */
    public static final int DEFAULT_STOP_TIMEOUT = 30 * 1000;
    /**
     * Milliseconds left before finishing. createStopTimer writes it, the timer thread decrements
     * it, and the UI runnable reads it to refresh additionalTextView.
     */
    private long timeout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_for_background_tests);

        titleTextView = (TextView) findViewById(R.id.title_text);
        callTypeTextView = (TextView) findViewById(R.id.call_type_text);
        additionalTextView = (TextView) findViewById(R.id.additional_text_view);

        // A missing extra or an unknown value falls through to the default 30-second timer.
        int stopType = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);

        switch (stopType) {
            case STOP_TYPE_BY_TIMEOUT:
                // This local shadows the timeout field. With no EXTRA_STOP_TIMEOUT it is -1, so
                // the labels show 0 sec and the first tick, one second later, drops the field to
                // -1001, which finishes the activity.
                int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
                callTypeTextView.setText("Called for timer (" + timeout / 1000 + ")");
                additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
                createStopTimer(timeout);
                break;
            // The broadcast stop type starts no timer: BROADCAST_ACTION_STOP finishes the activity.
            case STOP_TYPE_BY_BROADCAST:
                stopReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        finish();
                    }
                };
                registerReceiver(stopReceiver, new IntentFilter(BROADCAST_ACTION_STOP));
                break;
            case STOP_TYPE_BY_DEFAULT_TIMEOUT:
            default:
                callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
                additionalTextView.setText("Activity will stop after : " + DEFAULT_STOP_TIMEOUT / 1000 + " sec");
                createStopTimer(DEFAULT_STOP_TIMEOUT);
        }


    }


    @Override
    protected void onDestroy() {
        cancelTimer();
        // Only broadcast mode sets stopReceiver. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the null check is needed.
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void createStopTimer(long timeBeforeStop) {
        // Cancels any earlier timer first so that two countdowns never decrement the same field.
        cancelTimer();
        timeout = timeBeforeStop;

        timer = new Timer("BlankActivityForBackgroundTimer");

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example with 30000 ms: after 29 ticks timeout is 1000 (above 500) and the label
                // shows 1 sec. The 30th tick makes it 0, so finish() is posted about 30 s after
                // the start. A 1500 ms timeout reaches 500 on the first tick and finishes then.
                timeout = timeout - 1000;

                if (timeout <= 500) {
                    // Stop ticking once the activity is going to finish
                    cancel();
                    // Timer tasks run off the main thread, so the toast and finish() are posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
                            finish();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
                        }
                    });
                }


            }
        }, 1000, 1000);
    }

}
