/*
 * Abstract base that ties the injected services to the activity lifecycle. onCreate runs a testing
 * hook and restores app state when the activity is recreated. It then calls onRestore or onLoad
 * depending on the saved state and registers two receivers: one finishes on
 * QUIT_FROM_ALL_ACTIVITIES, the other finishes when a CLOSE_ANOTHER_COPY_ACTIVITIES broadcast
 * names this class. onPause calls onSave, then removes the activity's broadcast group if the
 * activity is finishing, or only stops the pause/resume receivers if it is not. onResume restarts
 * those receivers, marks the instance as running, and installs location-permission callbacks
 * backed by shared preferences before starting the location provider. Unless an ad is showing,
 * each of these steps also tells MirabexAppUtils whether the radio is in the background.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.AllowLocationDelegate;
import com.mirabex.tunekast3.location.AllowedStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.HockeyAppHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Collapsible;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import roboguice.activity.RoboActivity;

/**
 * A base abstract activity.
 */
public abstract class BaseActivity extends RoboActivity implements ClosableEntity, Collapsible {

    /**
     * Names the intent action that makes every activity built on this class finish itself.
     */
    public static final String USER_DOES_NOT_WANT_ENABLE_GPS_PARAMETER_NAME = "user_does_not_want_enable_gps";
    public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.SAMPLE_USER.QUIT_FROM_ALL_ACTIVITIES";
    /**
     * The broadcast's "activity" extra selects which class should finish.
     */
    public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.SAMPLE_USER.CLOSE_ANOTHER_COPY_ACTIVITIES";

    /**
     * Set to false in onCreate and to true at the start of onDestroy; reported through isClosed.
     */
    protected boolean isClosed;

    /**
     * Assigned in onCreate before the onRestore or onLoad hook runs, so those hooks can read it.
     */
    protected SharedPreferences preferences;

    /**
     * onSave runs in every onPause before super.onPause. onLoad runs on a fresh create, and
     * onRestore runs when a saved instance state exists.
     */
    protected abstract void onSave();
    protected abstract void onLoad();
    protected abstract void onRestore();
    
    @Inject protected MirabexHttpUtils mirabexHttpUtils;
    @Inject protected DownloadManager downloadManager;
    @Inject protected HandlerWrapper handlerWrapper;
    
    @Inject protected AdMarvelFactory adMarvelFactory; 
    @Inject protected HockeyAppHelper hockeyAppHelper;
    @Inject protected LocationProvider locationProvider;
    @Inject protected SmartLog smartLog;
    @Inject protected ObjectManagerHelper objectManager;
    @Inject protected StorageDAO storageDAO;
    @Inject protected TestingHelper testingHelper;
    @Inject private LogCollectorUI logCollectorUI;
    @Inject protected StateController stateController;

    @Inject protected BroadcastManager broadcastManager;
    @Inject protected OmnitureHelper omnitureHelper;
    @Inject protected ComScoreHelper comScoreHelper;

    @Override
	protected void onStart() {
    	super.onStart();
        GoogleAnalytics.start(this); // for GA
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        testingHelper.test(TestPoint.Activity.ON_CREATE, this, savedInstanceState);

        // Application-wide state is restored only when the system recreates the activity from a
        // saved state.
        if (savedInstanceState != null) {
            MirabexAppUtils.restore(this.getApplicationContext());
        }
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }

        System.gc();

        isClosed = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The group is created before any receiver is registered in it, and onPause removes the
        // whole group when the activity finishes.
        broadcastManager.getOrCreateGroup(this);

        if (savedInstanceState != null) {
            onRestore();
        } else {
            onLoad();
        }

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        BroadcastReceiver closeAnotherCopyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The name is compared with Class.toString of the receiving context, which has
                    // the form "class " followed by the fully qualified name, so the sender must
                    // put that exact string under "activity".
                    String name = extras.getString("activity");
                    String receiverClassName = context.getClass().toString();
                    if (name.equals(receiverClassName)) {
                        finish();
                    }
                }
            }
        };

        hockeyAppHelper.doOnCreate(this);

        // Prepares the object manager's ON_CREATE initialisers, with the storage DAO supplied to
        // them.
        ObjectManagerHelper.Builder.create(this, objectManager, ObjectManager.Initializer.ON_CREATE).setStorageDAO(storageDAO).prepareAll();

        // These two receivers use TYPE_CREATE_DESTROY. A non-finishing onPause stops only the
        // TYPE_PAUSE_RESUME receivers, so these keep listening while the activity is paused and
        // are removed only with the group.
        broadcastManager.getOrCreateBroadcast(this, broadcastReceiver, new IntentFilter(QUIT_FROM_ALL_ACTIVITIES), BroadcastManager.TYPE_CREATE_DESTROY)
                .register();
        broadcastManager
                .getOrCreateBroadcast(this, closeAnotherCopyReceiver, new IntentFilter(CLOSE_ANOTHER_COPY_ACTIVITIES),
                        BroadcastManager.TYPE_CREATE_DESTROY).register();
    }

    @Override
    protected void onDestroy() {
    	testingHelper.test(TestPoint.Activity.ON_DESTROY, this);
    	
    	
        // The flag is raised before the ad view is torn down and before super.onDestroy runs, so
        // isClosed already reports true during teardown.
        isClosed = true;

        adMarvelFactory.uninitializeAdMarvelView();

        System.gc();

        super.onDestroy();
    }

    @Override
	protected void onStop() {
        super.onStop();
        GoogleAnalytics.stop(this); // for GA
        System.gc();

    }

    @Override
	protected void onPause() {
        hockeyAppHelper.doStopUsageTracking(this);

        // The subclass saves its state while the activity is still fully active, before
        // super.onPause.
        this.onSave();
        super.onPause();

        // if a configuration changes or a screen is turned off the receivers
        // are only stopped, not removed
        if (this.isFinishing()) {
        	testingHelper.test(TestPoint.Activity.ON_PAUSE_FINISHING, this);
            broadcastManager.removeGroup(this);
        } else {
        	testingHelper.test(TestPoint.Activity.ON_PAUSE, this);
            broadcastManager.stopReceivers(this, BroadcastManager.TYPE_PAUSE_RESUME);
        }

        // While an ad is showing the radio state is left unchanged; onResume then clears the ad
        // flag.
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }

        downloadManager.pause();
        comScoreHelper.onPause(this);
        omnitureHelper.onPause(this);
        
        hockeyAppHelper.onPause(this);

        onPauseCodeForBackgroundDetection();
        System.gc();
    }

    /**
     * Runs last in onPause, so subclasses can override it to change the background signal. The
     * default marks the radio as in the background unless an ad is showing.
     */
    protected void onPauseCodeForBackgroundDetection() {
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        }
    }

    @Override
	protected void onResume() {
        super.onResume();

    	testingHelper.test(TestPoint.Activity.ON_RESUME, this);
        
        broadcastManager.startReceivers(this, BroadcastManager.TYPE_PAUSE_RESUME);

        // Both flags are set on every resume of any subclass, not only MainActivity.
        MirabexAppUtils.setRunningInstance(this, true);
        MainActivity.mainActivityRunning = true;

        // If the pause was caused by an ad, the radio is not switched to the foreground here; the
        // flag is reset so the next pause and resume handle the radio normally.
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
        } else {
            smartLog.i("setShowingAd(false, ...)");
            MirabexAppUtils.setShowingAd(false, this.getApplicationContext());
        }

        hockeyAppHelper.doStartUsageTracking(this);
        downloadManager.resume();
        comScoreHelper.onResume(this);
        omnitureHelper.onResume(this);
        
		// the location permission is kept in the shared preference location service
        locationProvider.setAllowedStorage(new AllowedStorage() {

            @Override
            public void setAllowed(Boolean allowed) {
                preferences.edit().putBoolean(getString(R.string.pref_location_service), allowed).commit();
            }

            @Override
            public Boolean getAllowed() { 

                // turned off by default
                return preferences.getBoolean(getString(R.string.pref_location_service), false);
            }
        });
        locationProvider.setAllowLocationDelegate(new AllowLocationDelegate() {

            @Override
			public void showEnableGPSDialog(Runnable positiveButton, Runnable negativeButton) {
            	// The GPS-enable dialog is never shown; the negative callback runs at once.
            	negativeButton.run();
            }

            @Override
			public void showDialog(Runnable yesRunnable, Runnable noRunnable) {

                //should not ask any questions to a user
                // The answer comes from the stored preference without prompting, and a missing
                // value counts as no.
                if (preferences.getBoolean(getString(R.string.pref_location_service), false)) {
                    yesRunnable.run();
                } else {
                    noRunnable.run();
                }
            }

            // Called when the GPS settings screen cannot be opened; the user is shown a
            // cancellable message with a single OK button.
            @Override
			public void cantOpenEnableGPSDialog() {

                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(BaseActivity.this.getString(R.string.gps_fail_to_open_settings));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });
        // The provider is started only once and is not restarted on later resumes.
        if (!locationProvider.isStarted()) {
            locationProvider.start();
        }

        hockeyAppHelper.onResume(this);
    }

    /**
     * Returns null when the activity has no intent, the intent has no extras, or the key is
     * absent.
     */
    protected Serializable getSerializableData(String keyName) {

        Serializable object = null;

        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            object = this.getIntent().getExtras().getSerializable(keyName);
        }

        return object;
    }

    /**
     * Runs on the UI thread, so it can be called from any thread. The animation's start is posted
     * to the view's queue, so it runs after the background has been set and the view made visible.
     */
    protected void showIndicator(final View indicator) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // sets the drawable programmatically
                indicator.setBackgroundResource(R.drawable.activity_indicator_animation);

                indicator.setVisibility(View.VISIBLE);
                final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();

                indicator.post(new Runnable() {

                    @Override
                    public void run() {

                        indicatorAnimation.start();
                    }
                });
            }
        });
    }

    /**
     * Stops the animation, clears the background and removes the view from layout; the null check
     * covers a view whose background has already been cleared.
     */
    protected void hideIndicator(final View indicator) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();
                if (indicatorAnimation != null) {
                    indicatorAnimation.stop();
                }

                indicator.setBackgroundDrawable(null);
                indicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the overscroll footer and header of a list view, looked up by reflection.
     *
     * @param list The target list
     */
    protected void makeTransparentListOnMotorola(ListView list) {
        // The overscroll setters are looked up by reflection only on Gingerbread and later. Any
        // failure to find or invoke them is logged as a warning, tagged with the package name, and
        // the list is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Method setFooter = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
                Method setHeader = ListView.class.getMethod("setOverscrollHeader", Drawable.class);
                try {
                    setFooter.invoke(list, (Drawable) null);
                    setHeader.invoke(list, (Drawable) null);
                } catch (IllegalArgumentException e) {
                    Log.w(this.getPackageName(), e);
                } catch (IllegalAccessException e) {
                    Log.w(this.getPackageName(), e);
                } catch (InvocationTargetException e) {
                    Log.w(this.getPackageName(), e);
                }
            } catch (SecurityException e) {
                Log.w(this.getPackageName(), e);
            } catch (NoSuchMethodException e) {
                Log.w(this.getPackageName(), e);
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // the debug menu is only shown when debug logging is enabled
        boolean result = false;
        if (Application.DEBUG_LOG) {
            getMenuInflater().inflate(R.menu.debug_menu, menu);
            result = true;
        }
        return result;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // When DEBUG_LOG is set, the log collector's answer replaces the result from super, even
        // if super had already handled the item.
        boolean result = super.onOptionsItemSelected(item);
        if (Application.DEBUG_LOG) {
            result = logCollectorUI.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Increases the touch area of a smaller wrapped view contained within a bigger one
     * 
     * @param big The big view that will have expanded touch area
     * @param small The small view that needs to be wrapped by the bigger one and which will perform
     *        the touch action
     */
    public static void expandTouchArea(final View big, final View small) {
        // Posting defers the work until after layout, so the width and height are real. The bounds
        // cover the whole big view in its own coordinates, and touches inside them are passed on
        // to the small view.
        big.post(new Runnable() {

            @Override
            public void run() {
                /** Assumes the layout of the view is finished */
                Rect bounds = new Rect(0, 0, big.getWidth(), big.getHeight());
                TouchDelegate delegate = new TouchDelegate(bounds, small);
                big.setTouchDelegate(delegate);
            }
        });
    }

    @Override
	public boolean isClosed() {
        return isClosed;
    }

    @Override
	public void onGoBackground() {
        /* leave empty */
    }

    @Override
	public void onGoForeground() {
        /* leave empty */
    }

	/**
	 * Exposes the injected handler wrapper to code that only holds a reference to this activity.
	 */
	public HandlerWrapper getHandlerWrapper() {
		return handlerWrapper;
	}
}
