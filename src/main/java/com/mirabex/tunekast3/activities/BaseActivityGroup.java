/*
 * Ties the injected helpers of an activity group to the Android lifecycle. onCreate restores app
 * state when recreated, registers two receivers (quit all, close a named copy) through
 * broadcastManager and then hands off to the abstract onLoad or onRestore. onPause calls onSave
 * and either drops the whole receiver group (finishing) or stops only pause/resume receivers,
 * which onResume starts again. onResume also installs location storage and a location delegate
 * backed by the default shared preferences, then starts the location provider. Radio background
 * switching is skipped while an ad is showing, and isClosed tracks the span between create and
 * destroy.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.activity.RoboActivityGroup;

/**
 * This is base activity for all activities in application
 */
public  abstract class BaseActivityGroup extends RoboActivityGroup implements ClosableEntity, Collapsible
{
	// Used to call all activities from another copy to finish
	public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.SAMPLE_USER.CLOSE_ANOTHER_COPY_ACTIVITIES";

	//used for quiting from all activities
	public  static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.SAMPLE_USER.QUIT_FROM_ALL_ACTIVITIES";
	protected SharedPreferences preferences;

    protected AtomicInteger counter = new AtomicInteger();

    @Inject protected ComScoreHelper comScoreHelper;

	@Inject protected OmnitureHelper omnitureHelper;

    @Inject protected DownloadManager downloadManager;

    @Inject protected HockeyAppHelper hockeyAppHelper;

    @Inject protected ObjectManagerHelper objectManager;

    @Inject protected StorageDAO storageDAO;

    @Inject protected TestingHelper testingHelper;

    @Inject
    protected HandlerWrapper handlerWrapper;

    @Inject protected BroadcastManager broadcastManager;

    @Inject protected LocationProvider locationProvider;

    @Inject protected SmartLog smartLog;

    @Inject protected StateController stateController;

    @Inject private LogCollectorUI logCollectorUI;

    @Inject protected AdMarvelFactory adMarvelFactory;

    // Class that used to make HTTP calls
    @Inject protected MirabexHttpUtils mirabexHttpUtils;

    /**
     * False from onCreate until onDestroy sets it true; isClosed() returns it.
     */
    protected boolean isClosed;

    @Override
	protected void onStart()
	{
		super.onStart();
		// Paired with GoogleAnalytics.stop in onStop.
		GoogleAnalytics.start(this);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {		
    	super.onCreate(savedInstanceState);
        testingHelper.test(TestPoint.Activity.ON_CREATE, this,savedInstanceState);
        // A non-null bundle means the system is recreating the activity, so app-wide state is
        // restored before anything else reads it.
        if(savedInstanceState != null)
        {
        	//here we should restore all states
        	MirabexAppUtils.restore(this.getApplicationContext());
        }
		
    	// if we are returning from ad, we should not to set radio in background
    	if(!MirabexAppUtils.isShowingAd())
    		MirabexAppUtils.setRadioInBackground(false,locationProvider,handlerWrapper,mirabexHttpUtils,this,this,omnitureHelper);
	
    	// call garbage collector
    	System.gc();
    	// Reset on every create so isClosed() is false for a fresh instance.
    	isClosed = false;    		
               
    	// Must be set before onLoad/onRestore and before onResume, whose location callbacks read
    	// it.
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The group is created before the two receivers below are registered into it, and it is
        // what onPause removes when finishing.
        broadcastManager.getOrCreateGroup(this);

        // Exactly one of the two hooks runs per create: onRestore for a recreated instance, onLoad
        // for a first launch.
        if (savedInstanceState != null)
			onRestore();
        else
        	onLoad();

        // Finishes this activity on any QUIT_FROM_ALL_ACTIVITIES broadcast, with no check of
        // extras.
        BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				BaseActivityGroup.this.finish();
			}
			
		};

		BroadcastReceiver closeAnotherCopyReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// An intent with no extras, or extras lacking the "activity" key, leads to no
				// action.
				Bundle bundle = intent.getExtras();
				
	        	if (bundle != null) 
	        	{
	        		String activity = bundle.getString("activity");
	        		
	        		// Class.toString yields "class " followed by the fully qualified name, so the
	        		// sender must put that exact form in the "activity" extra for a match.
	        		if (context.getClass().toString().equals(activity)) 
	        			BaseActivityGroup.this.finish();  
		        }			
			}
		};

        hockeyAppHelper.doOnCreate(this);
        // Runs the ON_CREATE initializer over objectManager with storageDAO attached.
        ObjectManagerHelper.Builder.create(this,objectManager,ObjectManager.Initializer.ON_CREATE).setStorageDAO(storageDAO).prepareAll();

        // Both receivers use the create/destroy type, so the pause/resume stop and start calls in
        // onPause and onResume are made with a different type argument.
        broadcastManager.getOrCreateBroadcast(     this, quitBroadcastReceiver, new IntentFilter(BaseActivityGroup.QUIT_FROM_ALL_ACTIVITIES), BroadcastManager.TYPE_CREATE_DESTROY).register();
        broadcastManager.getOrCreateBroadcast(   this, closeAnotherCopyReceiver, new IntentFilter(BaseActivityGroup.CLOSE_ANOTHER_COPY_ACTIVITIES), BroadcastManager.TYPE_CREATE_DESTROY).register();
	}

	protected abstract void onLoad() ;

	protected abstract void onRestore();

	protected abstract void onSave();	
	    
	@Override
	protected void onDestroy() 
	{
		testingHelper.test(TestPoint.Activity.ON_DESTROY, this);
		// Set before the ad view is torn down so isClosed() already reports true during teardown.
		isClosed = true;

        adMarvelFactory.uninitializeAdMarvelView();
		
		System.gc();
    	super.onDestroy();
	}
    
    @Override
	protected void onStop() 
	{
		super.onStop();
        GoogleAnalytics.stop(this);
	}
    
    @Override
    protected void onPause() 
    {
        hockeyAppHelper.doStopUsageTracking(this);
    	// Subclass state is saved on every pause, before super.onPause, whether or not the
    	// activity is finishing.
    	onSave();
    	
    	super.onPause();	
    	
    	// When finishing, the whole receiver group is removed; otherwise only pause/resume
    	// receivers are stopped, and onResume starts them again.
    	if (this.isFinishing()) 
		{
			testingHelper.test(TestPoint.Activity.ON_PAUSE_FINISHING, this);
			broadcastManager.removeGroup(this);
		}
		else
		{
			testingHelper.test(TestPoint.Activity.ON_PAUSE, this);
			broadcastManager.stopReceivers(this, BroadcastManager.TYPE_PAUSE_RESUME);
		}

        //if we are showing ad, we should not to call onPause in radio.
    	if(!MirabexAppUtils.isShowingAd())
    		MirabexAppUtils.setRadioInBackground(true,locationProvider,handlerWrapper,mirabexHttpUtils,this,this,omnitureHelper);


        // Each of these pause calls has a matching resume call in onResume.
        downloadManager.pause();
        comScoreHelper.onPause(this);
    	omnitureHelper.onPause(this);
        hockeyAppHelper.onPause(this);
        System.gc();
    }

    @Override
	protected void onResume() 
	{
    	super.onResume();

    	testingHelper.test(TestPoint.Activity.ON_RESUME, this);
    	System.gc();
    	
    	broadcastManager.startReceivers(this, BroadcastManager.TYPE_PAUSE_RESUME);

    	// Marks this instance and MainActivity as running on every resume.
    	MirabexAppUtils.setRunningInstance(this, true);
    	MainActivity.mainActivityRunning = true;
    	//if we are showing ad, we should not to call onResume on radio
    	if(!MirabexAppUtils.isShowingAd())
    		MirabexAppUtils.setRadioInBackground(false,locationProvider,handlerWrapper,mirabexHttpUtils,this,this,omnitureHelper);
    	else
    	{
    		// A resume while an ad is showing is treated as the return from the ad: the flag is
    		// cleared instead of bringing the radio to the foreground, so the next pause moves the
    		// radio to the background as usual.
    		smartLog.i("setShowingAd(false,...");
    		MirabexAppUtils.setShowingAd(false, this.getApplicationContext());
    	}
        hockeyAppHelper.doStartUsageTracking(this);
        downloadManager.resume();
    	comScoreHelper.onResume(this);
    	omnitureHelper.onResume(this);


        
        // A new storage object is installed on each resume; it reads and writes the
        // pref_location_service key, defaulting to false.
        locationProvider.setAllowedStorage(new AllowedStorage()
		{

			@Override
			public void setAllowed(Boolean allowed)
			{
				// commit writes synchronously on the calling thread.
				preferences.edit().putBoolean(getString(R.string.pref_location_service), allowed).commit();
			}

			@Override
			public Boolean getAllowed()
			{
				return preferences.getBoolean(getString(R.string.pref_location_service), false);
			}
        });
        
        locationProvider.setAllowLocationDelegate(new AllowLocationDelegate()
		{
			
			@Override
			public void showEnableGPSDialog(Runnable allowed, Runnable disallowed)
			{				
				// Calls the disallowed callback directly without showing anything.
				disallowed.run();
			}
			
			@Override
			public void showDialog(Runnable allowed, Runnable disallowed)
			{
				// no dialog is shown; the stored location preference decides
				if(preferences.getBoolean(getString(R.string.pref_location_service), false))
				{
					allowed.run();
				}
				else
				{
					disallowed.run();
				}
					
			}

			@Override
			public void cantOpenEnableGPSDialog()
			{
		       // Dialog belongs to this activity; the OK button only dismisses it, and it can also
		       // be cancelled with back.
		       AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivityGroup.this);
			   builder.setMessage(getString(R.string.gps_fail_to_open_settings));
			   builder.setCancelable(true);
			   builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {	              
		               dialog.dismiss();
		           }
		       });
		       builder.show();				
			}
		});
        
        // Guarded so that repeated resumes do not start the provider a second time.
        if(!locationProvider.isStarted())
        	locationProvider.start();

        hockeyAppHelper.onResume(this);
    }

	protected Serializable getSerializableData(String key)
	{
		// Stays null when there is no intent, no extras, or no value under the key.
		Serializable data = null;
		
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			data = getIntent().getExtras().getSerializable(key);
		}
		
		return data;
	}
	
	protected void showIndicator(final View indicator)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The background is replaced with the animation drawable first, so the cast below
				// always sees an AnimationDrawable.
				indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
				
				indicator.setVisibility(View.VISIBLE);

				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();
			       
		    	// Starting is posted to the view's queue, so it runs after the current UI task
		    	// instead of right after the background was assigned.
		    	indicator.post(new Runnable()
		    	{
		    		 @Override
					public void run () 
					{
		    			 indicatorAnimation.start();
		    		 }
		    	});
			}
		});
	}
	
	protected void hideIndicator(final View indicator)
    {
    	runOnUiThread(new Runnable() 
    	{	    		
    		@Override
			public void run() 
    		{
    			// Cast assumes the background was set by showIndicator; the null check covers a
    			// view with no background.
    			AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();

    	        if (indicatorAnimation != null) 
    	        	indicatorAnimation.stop();
    	        
    			indicator.setVisibility(View.GONE);
    		}
    	});				
    }
	
	protected void makeTransparentListOnMotorola(ListView listView)
	{
		// The two overscroll setters are looked up by reflection and each is passed a null
		// drawable; any lookup or invoke failure is only logged, leaving the list unchanged.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			try {
				Method setOverscrollFooterMethod = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
				Method setOverscrollHeaderMethod = ListView.class.getMethod("setOverscrollHeader", Drawable.class);
				
				try {
					// Wrapping null in an array passes one null argument instead of a null
					// argument array.
					setOverscrollFooterMethod.invoke(listView, new Object[] { null});
					setOverscrollHeaderMethod.invoke(listView, new Object[] { null});
				} catch (IllegalArgumentException e) {
					Log.w(getPackageName(), e);
				} catch (IllegalAccessException e) {
					Log.w(getPackageName(), e);
				} catch (InvocationTargetException e) {
					Log.w(getPackageName(), e);
				}
				
			} catch (SecurityException e) {
				Log.w(getPackageName(), e);
			} catch (NoSuchMethodException e) {
				Log.w(getPackageName(), e);
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// The debug menu is inflated only when Application.DEBUG_LOG is set; otherwise false is
    	// returned and no menu is shown.
    	boolean result = false;
    	
    	if (Application.DEBUG_LOG)
    	{
    		getMenuInflater().inflate(R.menu.debug_menu, menu);
    		result = true;
    	}
    	
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// In debug builds the superclass result is replaced by whatever logCollectorUI returns for
    	// the item.
    	boolean result = super.onOptionsItemSelected(item);
    	
    	if (Application.DEBUG_LOG)
    	{
    		result = logCollectorUI.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }

	@Override
	public boolean isClosed()
	{
		return isClosed;
	}
	
	/**
	 * Empty Collapsible callbacks; subclasses may override them.
	 */
	@Override
	public void onGoBackground()
	{
		
	}

    @Override
	public void onGoForeground()
	{
		
	}

    /**
     * Exposes the injected handler wrapper to callers outside the class hierarchy.
     */
    public HandlerWrapper getHandlerWrapper()
	{
		return handlerWrapper;
	}
}
