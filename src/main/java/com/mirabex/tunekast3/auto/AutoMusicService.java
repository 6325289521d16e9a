/*
 * Serves a browsable media menu and a MediaSession to media-browser clients, and keeps that
 * session in step with the audio controller. On create it restores a cached menu tree and drops it
 * if it is more than a day old. If no tree remains, it shows a single wait item and loads the menu
 * in the background. Both paths end in postDataLoaded, which installs the session callback,
 * refreshes the traffic folder, publishes the current state and registers the broadcast receiver
 * and the traffic listener. Browse requests are answered from menuRoot by media id, and
 * MediaSessionCallback routes transport commands to AudioServiceController by its raw context and
 * state. Each broadcast, traffic event or command falls back on showCurrentPlayerState to rebuild
 * playback state and metadata, while a one-second timer keeps an episode's position current.
 */
package com.mirabex.tunekast3.auto;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.AllowedStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.tests.AutoMusicServiceTester;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * The menu tree in menuRoot is shared by the browse calls, the session callback and the state
 * display, and the code either replaces it whole (loadMenu) or edits the sub-items of one folder
 * (checkUpdateTraffic). isClosed reports the closed flag, which only clean sets.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoMusicService extends MediaBrowserService implements ClosableEntity {
    /**
     * Constant switch read by log(); when false, the info lines from log() are skipped, but the
     * direct LogFactory calls elsewhere in this class still write.
     */
    public static final boolean logging = true;

    /**
     * Key passed to storageDAO.restoreSerializableFromTemp in onCreate to get back the cached menu
     * tree.
     */
    public static final String AUTO_MENU_STORAGE = "AUTO_MENU_STORAGE";
    /**
     * The injected fields stay null until RoboGuice.injectMembers runs in onCreate, so no code
     * that uses them may run before that call.
     */
    @Inject
    private AutoHelper autoHelper;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private ObjectManagerHelper objectManager;
    @Inject
    private LocationProvider locationProvider;

    /**
     * Created in onCreate, its token is handed to the browser service; it is released in
     * onDestroy.
     */
    private MediaSession mediaSession;
    /**
     * Root of the menu tree. Null until onCreate restores or builds it, and replaced by the result
     * of loadMenu. onGetRoot and onLoadChildren dereference it without a check, so they rely on
     * onCreate having set it.
     */
    private MediaMenuItem menuRoot = null;
    /**
     * Wraps a handler on the main looper; timer ticks and most session commands are posted through
     * it.
     */
    private HandlerWrapper handlerWrapper = null;
    private boolean closed;

    /**
     * Whether either audio controller was already initialized in the object manager before this
     * service called prepareAll; when true, clean skips finalization so the object manager keeps
     * its objects for the other user.
     */
    private boolean wasAlreadyInitialized = false;

    // Restarts the process once through an alarm; the next launch clears the flag.
    private void checkRestart() {
        // Launches alternate through the DO_NOT_RESTART_SERVICE flag: with the flag false it is
        // set true, a relaunch is scheduled and the process dies; the next onCreate sees true,
        // resets it to false and goes on.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // LAUNCH_COUNTER is only read, logged and incremented here; it plays no part in the
        // restart decision.
        int i = preferences.getInt("LAUNCH_COUNTER", 0);
        LogFactory.get().e(AutoMusicService.class, "Launch count : " + i);
        i++;
        // commit writes synchronously, so the new count is stored before the process may be killed
        // a few lines below.
        preferences.edit().putInt("LAUNCH_COUNTER", i).commit();

        // A missing flag reads as false, so the first creation after install, or after onDestroy
        // reset the flag, takes the restart branch.
        if (!preferences.getBoolean("DO_NOT_RESTART_SERVICE", false)) {

            // Must be committed before killProcess; if the relaunch read false again it would
            // restart again.
            preferences.edit().putBoolean("DO_NOT_RESTART_SERVICE", true).commit();

            // The alarm relaunches the package's launch activity, not this service directly.
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, mStartActivity,
                    PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC alarm 500 ms after the current wall-clock time; as a non-wakeup alarm it does
            // not wake a sleeping device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);

            // Kills this process, so nothing after checkRestart in onCreate runs on this launch.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {

            // Clearing the flag means the next creation takes the restart branch again.
            preferences.edit().putBoolean("DO_NOT_RESTART_SERVICE", false).commit();
        }
    }

    /**
     * Only the buffering, play, pause, resume and stop actions are acted on in onReceive; the
     * percent, reconnected and error actions listed here match the filter but fall through every
     * branch there without effect.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
        intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
        intentFilter.addAction(AudioUiController.BUFFERING_STREAM_PERCENT);
        intentFilter.addAction(AudioUiController.PLAY_EPISODE);
        intentFilter.addAction(AudioUiController.PLAY_RADIO);
        intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
        intentFilter.addAction(AudioUiController.PAUSE_RADIO);
        intentFilter.addAction(AudioUiController.RESUME_EPISODE);
        intentFilter.addAction(AudioUiController.STOP_EPISODE);
        intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
        intentFilter.addAction(AudioUiController.STREAM_ERROR);

        return intentFilter;
    }

    /**
     * Each handled action rebuilds the whole session state from the controller instead of using
     * the action itself; the actions that start radio or an episode also post a notification.
     * BUFFERING_RADIO is matched exactly, the rest ignoring case.
     */
    final private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // custom logic of android auto
            if (AudioUiController.BUFFERING_RADIO.equals(action)) showCurrentPlayerState();
            else if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(action)) showCurrentPlayerState();
            else if (AudioUiController.PLAY_RADIO.equalsIgnoreCase(action)) {
                // The item is null when the tree has no entry for the controller's current media;
                // then no notification is posted.
                MediaMenuItem item = showCurrentPlayerState();
                if (item != null)
                    addNotification(item.getTitle(), item.getSubTitle());
            } else if (AudioUiController.PAUSE_RADIO.equalsIgnoreCase(action)) showCurrentPlayerState();
            else if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(action)) {
                MediaMenuItem item = showCurrentPlayerState();
                if (item != null)
                    addNotification(item.getTitle(), item.getSubTitle());
            } else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(action)) showCurrentPlayerState();
            else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(action)) showCurrentPlayerState();
            else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(action)) showCurrentPlayerState();
        }
    };

    /**
     * Registered in postDataLoaded and unregistered in clean; both callbacks only resync the
     * session, and the id and playAll values are only logged.
     */
    private TrafficHelper.AudioCompleteListener trafficListener = new TrafficHelper.AudioCompleteListener() {
        @Override
        public void onNeedUpdate() {
            log("Traffic - Need update");
            showCurrentPlayerState();
        }

        @Override
        public void onAudioStopped(String id, boolean playAll) {
            log("Traffic - audio stopped, id:" + id);
            showCurrentPlayerState();
        }
    };

    /**
     * Null when no timer runs; read and written only inside the synchronized start and stop
     * methods.
     */
    private Timer positionTimer;

    /**
     * Replaces any running timer, so the repeated calls on each playing or buffering refresh never
     * stack timers. The first tick fires at once, then every 1000 ms on the Timer's own thread,
     * which is why the work is posted to handlerWrapper before it touches the session.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) stopPositionTimer();

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // Context and state are read again on each tick; only context 1 while
                        // playing publishes, and in any other context or state the tick publishes
                        // nothing while the timer keeps running.
                        int context = audioServiceController.getRawAudioServiceContext();
                        int state = audioServiceController.getRawAudioServiceState();
                        // episode context, playing state
                        if (context == 1) {
                            if (state == AudioServiceController.STATE_PLAYING) {

                                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                                // Same actions as showCurrentPlayerState publishes for a playing
                                // episode, so the tick does not change the buttons clients show.
                                long actions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                        | PlaybackState.ACTION_SKIP_TO_NEXT;
                                stateBuilder.setActions(actions);
                                // Position from the controller with speed 1 and an elapsedRealtime
                                // timestamp lets clients extrapolate between ticks; only the
                                // playback state is set, metadata is left untouched.
                                stateBuilder.setState(PlaybackState.STATE_PLAYING, audioServiceController.getEpisodePosition(), 1, SystemClock.elapsedRealtime());
                                mediaSession.setPlaybackState(stateBuilder.build());
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Called when an episode pauses or stops and from clean; a second call finds null and does
     * nothing.
     */
    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before injection; on a restarting launch the process is killed here and nothing
        // below executes.
        checkRestart();
        log("Create service");
        // Fills the injected fields; every line below depends on them.
        RoboGuice.injectMembers(getApplicationContext(), this);

        // In auto-testing mode a tester is created and started only when the helper has none yet,
        // so one tester serves repeated creations.
        if (testingHelper.isAutoTesting()) {
            log("Service in auto - testing mode");

            if (testingHelper.getCurrentTester() == null) {

                testingHelper.setCurrentTester(new AutoMusicServiceTester(testingHelper, getApplicationContext()));
                testingHelper.getCurrentTester().startTest();
            }
        }

        // The main-looper handler makes posted work run on the main thread; this service is passed
        // both as the context and as the closable entity.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);

        // Null when nothing was stored under AUTO_MENU_STORAGE.
        menuRoot = (MediaMenuItem) storageDAO.restoreSerializableFromTemp(AUTO_MENU_STORAGE);

        // May null menuRoot when the cached tree is stale, which sends control into the loading
        // branch below.
        checkReloadMenu();

        // The testing helper may substitute the tree, and its return value decides which branch
        // below runs.
        menuRoot = testingHelper.prepareTestData(TestPoint.TestAutoMusicService.GET_MENU_ROOT, menuRoot, this, handlerWrapper);

        // Created before the branches because both publish state to it; setting the token lets
        // clients connect to this session.
        mediaSession = new MediaSession(this, "AutoMusicService");
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The location permission is kept in the default shared preferences under the
        // pref_location_service key; a missing value reads as false.
        locationProvider.setAllowedStorage(new AllowedStorage() {
            @Override
            public void setAllowed(Boolean allowed) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(getString(R.string.pref_location_service), allowed).commit();
            }

            @Override
            public Boolean getAllowed() {
                return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.pref_location_service), false);
            }
        });
        // Started only when not already running; clean stops it.
        if (!locationProvider.isStarted()) locationProvider.start();

        // With no tree, a placeholder root holding one wait item and a buffering state gives
        // clients a root id and something to show until loadMenu replaces it.
        if (menuRoot == null) {

            log("Menu not loaded - start load menu");
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(PlaybackState.ACTION_STOP);
            // Buffering at position 0 with speed 1, and only the stop action offered.
            stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 1.0f, SystemClock.elapsedRealtime());

            menuRoot = new MediaMenuItem();
            menuRoot.setTitle("");
            // Type 0 is the id type that onLoadChildren maps to listing menuRoot.
            menuRoot.setFromMediaId(MediaMenuItem.createId(0, "Root"));
            menuRoot.setIconUrl("android.resource://com.mirabex.tunekast3/drawable/icon");

            // The wait item uses type -2, which onLoadChildren also maps to the root listing.
            MediaMenuItem waitItem = createWaitItem(getString(R.string.auto_wait_menu_title)
                    , getString(R.string.auto_wait_menu_subtitle));
            menuRoot.addSubItem(waitItem);

            // The wait item's metadata is published as the now-playing text during loading.
            MediaMetadata metadata = waitItem.createMetadata(false);

            mediaSession.setPlaybackState(stateBuilder.build());
            mediaSession.setMetadata(metadata);

            // Completes later on its callback; postDataLoaded is not called on this path until the
            // load succeeds.
            loadMenu();
        } else {

            // Checked before prepareAll below, so it records the state left by others rather than
            // by this service.
            wasAlreadyInitialized = objectManager.manager().isInitialized(ObjectManager.Names.AUDIO_UI_CONTROLLER)
                    || objectManager.manager().isInitialized(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER);

            log("Menu loaded - show menu. was initialized = " + wasAlreadyInitialized);
            // Prepares the object manager's members at the ON_CREATE stage, giving them
            // storageDAO.
            ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, ObjectManager.Initializer.ON_CREATE)
                    .setStorageDAO(storageDAO)
                    .prepareAll();

            // The tree is already present, so the service starts working at once.
            postDataLoaded();
        }
    }

    private void log(String msg) {
        if (logging) LogFactory.get().i(AutoMusicService.class, msg);
    }

    // Drops the stored menu when it is older than one day.
    private void checkReloadMenu() {
        // A null tree is left as is; the loading branch in onCreate handles it.
        if (menuRoot != null) {
            log("Have menu, check reload");
            // TAG_LAST_UPDATE holds the last update time in epoch milliseconds; 0 is used when it is
            // absent.
            long lastUpdate = (Long) menuRoot.getTag(AutoHelper.TAG_LAST_UPDATE, 0);
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // One day is 86,400,000 ms. A tree stored 25 hours ago is dropped, one exactly a day
            // old is kept because the test is strict, and a missing tag reads as 0, so any tree
            // without it counts as stale.
            long reloadDelta = 24 * 60 * 60 * 1000L;
            if (currentTime - lastUpdate > reloadDelta) {
                log("Menu will be reloaded");
                menuRoot = null;
            }
        }
        // Test hook that receives the tree after the staleness check.
        testingHelper.test(TestPoint.TestAutoMusicService.MENU_CHECK_NEED_RELOAD, this, menuRoot);
    }

    /**
     * Assigns only; unlike the loadMenu callback it neither notifies clients nor republishes
     * state.
     */
    public void setMenuRoot(MediaMenuItem menuRoot) {
        this.menuRoot = menuRoot;
    }

    /**
     * Reloads a traffic folder when its TAG_LAST_UPDATE timestamp is at least 10 minutes (600,000 ms) old.
     * Items without the tag are never reloaded.
     */
    private void checkUpdateTraffic(MediaMenuItem menuTraffic) {
        // Items without the TAG_LAST_UPDATE tag are skipped, as is a null folder when the root has
        // no traffic entry.
        if (menuTraffic != null && menuTraffic.hasTag(AutoHelper.TAG_LAST_UPDATE)) {

            log("Traffic - Check need reload");
            // The tag value is cast to Long, so it must have been stored as one.
            long oldTrafficTime = (Long) menuTraffic.getTag(AutoHelper.TAG_LAST_UPDATE);
            final long currentTime = Calendar.getInstance().getTimeInMillis();

            // Example: a tag at 600,000 ms and a current time of 1,200,000 ms differ by exactly 10
            // minutes, so the folder reloads; at 1,199,999 ms it does not.
            if (currentTime - oldTrafficTime >= 10 * 60 * 1000L) {

                log("Traffic - reload");
                final MediaMenuItem trafficMenu = menuTraffic;

                // The wait item and the new timestamp are put in place before the asynchronous
                // load, so a listing during the load shows the wait item and another check within
                // 10 minutes starts no second load.
                MediaMenuItem waitItem = createWaitItem("Updating traffic information", "Please wait few seconds");
                trafficMenu.getSubItems().clear();
                trafficMenu.addSubItem(waitItem);
                trafficMenu.putTag(AutoHelper.TAG_LAST_UPDATE, currentTime);

                // When the load returns, the old folder object is removed from the root's direct
                // sub-items; a new folder built from the result is appended to the root, or the
                // root is left without a traffic folder when there is no data.
                autoHelper.loadTraffic(trafficMenu.getAudioUrl(), handlerWrapper, new RunnableWithParams<TrafficMaster>() {
                    @Override
                    public void run() {
                        log("Traffic - reload cmplete");
                        TrafficMaster master = getParam();
                        menuRoot.getSubItems().remove(trafficMenu);

                        if (master != null) {

                            MediaMenuItem trafficAgain = autoHelper.generateTraffic(trafficMenu.getAudioUrl(), master, AutoMusicService.this);
                            menuRoot.addSubItem(trafficAgain);
                            log("Traffic - reloaded");
                            // Clients are told about the old folder's media id, since that is the
                            // id they have been browsing.
                            notifyChildrenChanged(trafficMenu.getMediaId());
                        } else {
                            log("Traffic reload - no data");
                            // The root's child list changed (the traffic folder is gone), so the
                            // root id is notified.
                            notifyChildrenChanged(menuRoot.getMediaId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the controller's raw context and state, finds the matching item by building its media
     * id, and always publishes both playback state and metadata at the end; a null metadata clears
     * what clients show. For context 1 it also starts or stops the position timer. The found item
     * is returned so the receiver can notify with its title.
     */
    private MediaMenuItem showCurrentPlayerState() {
        int context = audioServiceController.getRawAudioServiceContext();
        int state = audioServiceController.getRawAudioServiceState();

        MediaMenuItem item = null;
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        MediaMetadata metadata = null;

        // Contexts are grouped by what the logs name them: 0, 2 and 4 stream, 1 podcast, 8 traffic
        // and 6 weather; any other value takes the default branch.
        switch (context) {
            case 0:
            case 2:
            case 4: {
                // All stream contexts show the single item with the fixed Stream id.
                String id = MediaMenuItem.createId(10, "Stream");
                if (menuRoot != null) item = menuRoot.findWithId(id);
                // Stopped and paused are shown as paused, playing as playing and buffering as buffering;
                // anything else is treated as an error.
                switch (state) {
                    case AudioServiceController.STATE_STOPPED:
                    case AudioServiceController.STATE_PAUSED:
                        log("show state: Stream - pause / stop");
                        stateBuilder.setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY);
                        stateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata(false);
                        break;
                    case AudioServiceController.STATE_BUFFERING:
                        stateBuilder.setActions(PlaybackState.ACTION_STOP);
                        stateBuilder.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata(false);
                        break;
                    case AudioServiceController.STATE_PLAYING:
                        log("show state: Stream - playing");
                        stateBuilder.setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE);
                        stateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata(false);
                        break;
                    // Metadata stays null here, so the stream item's text is cleared along with
                    // the STATE_NONE state.
                    default: {
                        log("show state: Stream - error / invalid = " + state);
                        long actions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY;
                        stateBuilder.setActions(actions);
                        stateBuilder.setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        break;
                    }
                }
            }
            break;
            case 1: {
                // The episode item is looked up by a type-32 id built from the episode audio URL
                // the controller reports.
                String id = MediaMenuItem.createId(32, audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl());
                if (menuRoot != null) item = menuRoot.findWithId(id);
                switch (state) {
                    case AudioServiceController.STATE_PLAYING:
                        log("show state: podcast - play");

                        long actions = PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackState.ACTION_SKIP_TO_NEXT;
                        stateBuilder.setActions(actions);
                        stateBuilder.setState(PlaybackState.STATE_PLAYING, audioServiceController.getEpisodePosition()
                                , 1.0f, SystemClock.elapsedRealtime());
                        // Duration comes from the controller; the metadata is null when the item
                        // was not found.
                        metadata = createMetadataWithDuration(item);

                        // The timer runs while playing and buffering and is stopped when paused or
                        // stopped, so position ticks only happen for an active episode.
                        startPositionTimer();
                        break;
                    case AudioServiceController.STATE_PAUSED:

                        log("show state: podcast - paused");
                        stateBuilder.setActions(PlaybackState.ACTION_PLAY);
                        stateBuilder.setState(PlaybackState.STATE_PAUSED, audioServiceController.getEpisodePosition(), 1.0f, SystemClock.elapsedRealtime());
                        metadata = createMetadataWithDuration(item);

                        stopPositionTimer();
                        break;
                    case AudioServiceController.STATE_STOPPED:
                        log("show state: podcast - stopped");
                        stateBuilder.setActions(PlaybackState.ACTION_PLAY);
                        // A stopped episode reports an unknown position and metadata without a
                        // duration.
                        stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata();

                        stopPositionTimer();
                        break;
                    case AudioServiceController.STATE_BUFFERING:
                        stateBuilder.setActions(PlaybackState.ACTION_STOP);
                        stateBuilder.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata();

                        startPositionTimer();
                        break;
                    // Leaves the builder without actions or state and the metadata null.
                    default:
                        log("show state: podcast - error / invalid = " + state);
                        break;
                }
            }
            break;
            case 8: {
                String id;
                // The traffic screen flag is set on every traffic refresh, before the item lookup.
                audioServiceController.getTrafficHelper().setTrafficScreen(true);
                // Play-all shows one fixed type-61 item; a single report shows the type-62 item
                // built from the helper's current traffic id.
                if (audioServiceController.getTrafficHelper().isPlayAll()) {
                    id = MediaMenuItem.createId(61, "Traffic: Play All");
                } else {
                    id = MediaMenuItem.createId(62, audioServiceController.getTrafficHelper().getCurrentTrafficId());
                }
                if (menuRoot != null) item = menuRoot.findWithId(id);
                switch (state) {
                    case AudioServiceController.STATE_STOPPED:
                    case AudioServiceController.STATE_PAUSED:
                        log("show state: traffic - pause / stopped");
                        long actions = PlaybackState.ACTION_PLAY;
                        stateBuilder.setActions(actions);
                        // Paused and stopped traffic are both shown as STATE_STOPPED, unlike the
                        // stream branch, which shows paused.
                        stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());

                        if (item != null) {
                            // The item's image URL is laid over its metadata as album art.
                            metadata = new MediaMetadata.Builder(item.createMetadata(false))
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, item.getImageUrl())
                                    .build();
                        }
                        break;
                    case AudioServiceController.STATE_PLAYING:
                        log("show state: traffic - play");
                        stateBuilder.setActions(PlaybackState.ACTION_STOP);
                        stateBuilder.setState(PlaybackState.STATE_PLAYING, audioServiceController.getEpisodePosition()
                                , 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) {
                            // Only the playing state adds the controller's duration to the traffic
                            // metadata.
                            long duration = audioServiceController.getEpisodeDuration();
                            metadata = new MediaMetadata.Builder(item.createMetadata(false))
                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, item.getImageUrl())
                                    .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                                    .build();
                        }
                        break;
                    case AudioServiceController.STATE_BUFFERING:
                        stateBuilder.setActions(PlaybackState.ACTION_STOP);
                        stateBuilder.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = new MediaMetadata.Builder(item.createMetadata(false))
                                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, item.getImageUrl())
                                .build();
                        break;
                    default:
                        log("show state: traffic - error / invalid = " + state);
                        break;
                }
            }
            break;
            // Weather uses the fixed Weather item and reports no position in any state.
            case 6: {
                String id = MediaMenuItem.createId(50, "Weather");
                if (menuRoot != null) item = menuRoot.findWithId(id);
                switch (state) {
                    case AudioServiceController.STATE_STOPPED:
                    case AudioServiceController.STATE_PAUSED:
                        log("show state: weather - paused / stopped");
                        long actions = PlaybackState.ACTION_PLAY;
                        stateBuilder.setActions(actions);
                        stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());

                        if (item != null) metadata = item.createMetadata();
                        break;
                    case AudioServiceController.STATE_PLAYING:
                        log("show state: weather - play");
                        stateBuilder.setActions(PlaybackState.ACTION_STOP);
                        stateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN
                                , 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata();
                        break;
                    case AudioServiceController.STATE_BUFFERING:
                        stateBuilder.setActions(PlaybackState.ACTION_STOP);
                        stateBuilder.setState(PlaybackState.STATE_BUFFERING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());
                        if (item != null) metadata = item.createMetadata();
                        break;
                    default:
                        log("show state: weather - error / invalid = " + state);
                        break;
                }
            }
            break;
            // An unknown context falls back to the stream item with a stopped state that offers
            // play and play-from-media-id.
            default: {
                log("show state: unknown context : " + context + ", state : " + state);
                long actions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY;

                stateBuilder.setActions(actions);
                stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());

                item = menuRoot.findWithId(MediaMenuItem.createId(10, "Stream"));
                if (item != null) metadata = item.createMetadata(false);
                else metadata = null;
                break;
            }
        }

        // Published once here for every branch, so the state and the metadata always change
        // together.
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setMetadata(metadata);
        return item;
    }

    /**
     * Returns null for a null item; the duration is taken from the controller, not from the item.
     */
    private MediaMetadata createMetadataWithDuration(MediaMenuItem item) {
        MediaMetadata metadata = null;

        if (item != null) {
            long duration = audioServiceController.getEpisodeDuration();
            metadata = new MediaMetadata.Builder(item.createMetadata())
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                    .build();
        }
        return metadata;
    }

    /**
     * Every wait item gets the same type -2 id, which onLoadChildren treats as the root.
     */
    private MediaMenuItem createWaitItem(String title, String subTitle) {
        MediaMenuItem waitItem = new MediaMenuItem();
        waitItem.setTitle(title);
        waitItem.setSubTitle(subTitle);

        waitItem.setFromMediaId(MediaMenuItem.createId(-2, "Wait"));
        waitItem.setIconUrl("android.resource://com.mirabex.tunekast3/drawable/icon");
        return waitItem;
    }

    /**
     * On success the callback records the controllers' initialization state, prepares the object
     * manager, swaps in the new tree, runs postDataLoaded and tells clients the old root changed.
     */
    private void loadMenu() {

        autoHelper.createMenu(this, handlerWrapper, new RunnableWithParams<MediaMenuItem>() {
            @Override
            public void run() {
                log("Menu was (re)loaded");
                wasAlreadyInitialized = objectManager.manager().isInitialized(ObjectManager.Names.AUDIO_UI_CONTROLLER)
                        || objectManager.manager().isInitialized(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER);

                ObjectManagerHelper.Builder.create(getApplicationContext(), objectManager, ObjectManager.Initializer.ON_CREATE)
                        .setStorageDAO(storageDAO)
                        .prepareAll();

                // A null result leaves the placeholder tree in place and postDataLoaded unrun, so
                // the session gets no callback and the receiver stays unregistered.
                if (getParam() != null) {
                    // The old root id is kept before the swap because clients hold that id.
                    String old = menuRoot.getMediaId();
                    menuRoot = getParam();
                    postDataLoaded();
                    notifyChildrenChanged(old);
                } else {
                    log("Menu was NOT (re)loaded, result == null");
                }
            }
        });
    }

    /**
     * Runs once the tree is final, either straight from onCreate or from the loadMenu callback.
     */
    private void postDataLoaded() {
        // Set here rather than in onCreate, so session commands have no handler until a menu is
        // available.
        mediaSession.setCallback(new MediaSessionCallback());

        // Looks up the folder by its type-60 Traffic id; a null result is ignored by
        // checkUpdateTraffic.
        checkUpdateTraffic(menuRoot.findWithId(MediaMenuItem.createId(60, "Traffic")));

        // Publishes the controller's current state before any broadcast arrives.
        showCurrentPlayerState();

        // Both registrations are undone in clean.
        audioServiceReceiver.registerReceiver(this, getIntentFilter());
        audioServiceController.getTrafficHelper().registerListener(trafficListener);

        log("Complete loading, start work of Service");
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Every client gets the same root id whatever its package or uid, with no extras; the id
     * changes when loadMenu swaps the tree.
     */
    @Override
    public BrowserRoot onGetRoot(final String clientPackageName, final int clientUid,
                                 final Bundle rootHints) {

        return new BrowserRoot(menuRoot.getMediaId(), null);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowser.MediaItem>> result) {
        // decodeId splits a media id into a type and a name; an id it cannot parse gives an empty
        // list.
        Pair<Integer, String> pair = MediaMenuItem.decodeId(parentMediaId);
        // Stays null on paths that detach or fail to decode, and is turned into an empty list
        // below.
        List<MediaBrowser.MediaItem> mediaItems = null;
        if (pair != null) {
            String info = "navigate from : " + parentMediaId;
            int type = pair.getLeftValue();
            // Types 0 (the root) and -2 (a wait item) both list the root's children.
            if (type == 0) {
                mediaItems = displayMenu(menuRoot, result);
            } else if (type == -2) {
                mediaItems = displayMenu(menuRoot, result);
            } else if (type == -1) {
                // Type -1 detaches and then falls through to sending an empty list.
                result.detach();
            } else {
                // Any other type is looked up in the tree; only an item marked as a sub-menu is
                // listed, anything else detaches and gets an empty list.
                MediaMenuItem menuItem = menuRoot.findWithId(parentMediaId);
                if (menuItem != null && menuItem.isSubMenu()) {
                    info += ", menu : " + menuItem.toString();
                    mediaItems = displayMenu(menuItem, result);
                } else {
                    log("navigate : error, current menu is null");
                    result.detach();
                }
            }
            log(info);
        }
        // Every path reaches sendResult, with an empty list when nothing was built.
        if (mediaItems == null) mediaItems = new ArrayList<>();
        result.sendResult(mediaItems);
    }

    /**
     * Turns a folder's direct sub-items into browser items. A type-60 folder is first checked for
     * staleness, so a stale traffic folder comes back as a single wait item while its reload runs.
     */
    private List<MediaBrowser.MediaItem> displayMenu(MediaMenuItem menuToDisplay, Result<List<MediaBrowser.MediaItem>> result) {
        if (menuToDisplay.getType() == 60) {
            checkUpdateTraffic(menuToDisplay);
        }

        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        for (MediaMenuItem menuItem : menuToDisplay.getSubItems()) {
            MediaDescription.Builder builder = new MediaDescription.Builder()
                    .setMediaId(menuItem.getMediaId())
                    .setTitle(menuItem.getTitle());
            // Icon and subtitle are set only when non-empty, and type-32 items never get a
            // subtitle.
            if (!TextUtils.isEmpty(menuItem.getIconUrl()))
                builder.setIconUri(Uri.parse(menuItem.getIconUrl()));
            if (!TextUtils.isEmpty(menuItem.getSubTitle())
                    && menuItem.getType() != 32) {
                builder.setSubtitle(menuItem.getSubTitle());
            }
            // Sub-menus are browsable and every other item is playable.
            int flags = menuItem.isSubMenu() ? MediaBrowser.MediaItem.FLAG_BROWSABLE : MediaBrowser.MediaItem.FLAG_PLAYABLE;
            mediaItems.add(new MediaBrowser.MediaItem(builder.build(), flags));
        }
        return mediaItems;
    }

    /**
     * Installed in postDataLoaded. onPlay, onPause, onStop and selectRadio post their work to
     * handlerWrapper; the skip and play-from-media-id handlers act in the calling thread.
     */
    private final class MediaSessionCallback extends MediaSession.Callback {

        /**
         * Fast-forward, rewind and commands keep the default behavior.
         */
        @Override
        public void onFastForward() {
            super.onFastForward();
        }

        @Override
        public void onRewind() {
            super.onRewind();
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
        }

        /**
         * Handles only key-down events of media-button intents by calling this callback's own
         * methods; key-up events, other keys and unhandled states go to the default handling.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            boolean keyHandled = false;
            String intentAction = mediaButtonIntent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                        keyHandled = true;
                        onPlay();
                    } else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
                        keyHandled = true;
                        onStop();
                    } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                        keyHandled = true;
                        onPause();
                    } else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
                        keyHandled = true;
                        onStop();
                    } else if (KeyEvent.KEYCODE_MEDIA_REWIND == event.getKeyCode()) {
                        keyHandled = true;
                        onRewind();
                    } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
                        // Toggles on the controller's state: playing or buffering pauses, paused or stopped plays. Any
                        // other state is logged and left to the default handling.
                        int state = audioServiceController.getRawAudioServiceState();
                        if (state == AudioServiceController.STATE_PLAYING
                                || state == AudioServiceController.STATE_BUFFERING) {
                            keyHandled = true;
                            onPause();
                        } else if (state == AudioServiceController.STATE_PAUSED
                                || state == AudioServiceController.STATE_STOPPED) {
                            keyHandled = true;
                            onPlay();
                        } else {
                            LogFactory.get().w(AutoMusicService.class, "onMediaButtonEvent: Unsupported media service state=" + state);
                        }
                    }
                }
            }
            // The default handler runs only when no branch above handled the key.
            return keyHandled || super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onPlay() {
            // Logged directly, so this line is written even when log() is switched off.
            LogFactory.get().i(AutoMusicService.class, "On Play");
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("action : on play");
                    // Delegates to the controller's play/pause toggle rather than a dedicated play
                    // call, and only when nothing plays or buffers, so a play while playing keeps
                    // the audio on.
                    int state = audioServiceController.getRawAudioServiceState();
                    if (state != AudioServiceController.STATE_PLAYING && state != AudioServiceController.STATE_BUFFERING) audioServiceController.onPlayPause();
                }
            });
        }

        /**
         * Queue, search and custom actions are only logged.
         */
        @Override
        public void onSkipToQueueItem(long id) {
            LogFactory.get().i(AutoMusicService.class, "onSkipToQueueItem");
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, final Bundle extras) {
            log("action : onPlayFromMediaId: " + mediaId);
            // Ids that do not decode are ignored; decoded ids are looked up in the tree and
            // dispatched on their type.
            final Pair<Integer, String> pair = MediaMenuItem.decodeId(mediaId);
            if (pair != null) {
                MediaMenuItem menuForPlay = null;
                if (menuRoot != null) menuForPlay = menuRoot.findWithId(mediaId);
                if (menuForPlay != null)
                    log("PlayFromMediaId : selected menu : " + menuForPlay);
                else
                    log("PlayFromMediaId : selected menu is null");
                int type = pair.getLeftValue();
                switch (type) {
                    // Type 61 toggles traffic play-all: a second selection while play-all runs
                    // stops it; otherwise any single traffic playback is stopped first and
                    // play-all starts.
                    case 61: {
                        log("PlayFromMediaId : traffic playAll");
                        if (menuForPlay != null) {
                            if (audioServiceController.isPlayTraffic() && audioServiceController.getTrafficHelper().isPlayAll()) {
                                log("PlayFromMediaId : traffic is play all -> stop play all");
                                // The request generator is updated before stopping, the same step
                                // onPause takes for traffic.
                                audioServiceController.getTrafficHelper().updateRequestGenerator();
                                audioServiceController.stopTraffic(false);
                                showCurrentPlayerState();
                            } else {
                                if (audioServiceController.isPlayTraffic()) {
                                    audioServiceController.stopTraffic(false);
                                }

                                // Shows the item's title as buffering at once, since the helper
                                // starts play-all asynchronously and showCurrentPlayerState runs
                                // only from its callback.
                                displayPlayerState(PlaybackState.STATE_BUFFERING, PlaybackState.ACTION_STOP
                                        , menuForPlay.getTitle(), menuForPlay.getSubTitle(), null);

                                log("PlayFromMediaId : traffic start request play all data");
                                audioServiceController.getTrafficHelper().startPlayAll(handlerWrapper, new Runnable() {
                                    @Override
                                    public void run() {
                                        log("PlayFromMediaId : traffic PlayAll start play");
                                        showCurrentPlayerState();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Radio toggles whether or not the item was found in the tree.
                    case 10: {
                        selectRadio();
                        break;
                    }
                    case 50: {
                        log("PlayFromMediaId : weather : request weather");
                        // The listener keeps the controller state handed to it before the weather
                        // audio starts and gives it back through restoreCurrent once that audio
                        // stops, then resyncs the session.
                        audioServiceController.startWeatherAudio(new WeatherAudioListener() {
                            private Object audioServiceStoreData;

                            @Override
                            public void setStoredAudioServiceState(Object obj) {
                                audioServiceStoreData = obj;
                            }

                            @Override
                            public void onFailReceiveWeather() {
                                // Each failure shows a stopped state with an error title and
                                // message, and no actions.
                                showError("Get location problem", getString(R.string.weather_service_unavalable));
                            }

                            @Override
                            public void onFailReceiveLocation() {
                                showError("Get location problem", getString(R.string.gps_get_location_problems));
                            }

                            @Override
                            public void onAudioStopped() {
                                log("PlayFromMediaId : weather audio was stopped");
                                audioServiceController.restoreCurrent(audioServiceStoreData);
                                showCurrentPlayerState();
                            }

                            @Override
                            public void onErrorFromService(String error) {
                                showError("Network problem", getString(R.string.weather_incorrect_location));
                            }
                        });
                        break;
                    }
                    case 32: {
                        // Episodes and single traffic reports need the item from the tree for its
                        // id and audio URL; nothing happens when it is missing.
                        if (menuForPlay != null)
                            playEpisode(menuForPlay.getId(), menuForPlay.getAudioUrl());
                        break;
                    }
                    case 62: {
                        if (menuForPlay != null)
                            playTraffic(menuForPlay.getId(), menuForPlay.getAudioUrl());
                        break;
                    }
                    case 1000:
                        // Type 1000 hands the selected item to the testing helper.
                        testingHelper.test(TestPoint.TestAutoMusicService.SELECT_TEST_MENU_ITEM, AutoMusicService.this, menuForPlay);
                        break;
                }
            }
        }

        /**
         * Starts the chosen episode unless an episode is already playing and its audio URL equals
         * the given id ignoring case; in that case nothing changes. Example: choosing the playing
         * episode again is a no-op, while choosing another switches URL and plays.
         */
        public void playEpisode(String id, String selectedEpisodeAudioUrl) {
            if (audioServiceController.isEpisodePlaying()) {
                if (!id.equalsIgnoreCase(audioServiceController
                        .getMediaServiceFacade().getEpisodeAudioUrl())) {
                    audioServiceController.changeEpisodeUrl(id, selectedEpisodeAudioUrl, null);
                    audioServiceController.playEpisode();
                    log("Select : Play episode id:" + id + ", url:" + selectedEpisodeAudioUrl);
                }
            } else {
                audioServiceController.changeEpisodeUrl(id, selectedEpisodeAudioUrl, null);
                audioServiceController.playEpisode();
                log("Select : Play episode id:" + id + ", url:" + selectedEpisodeAudioUrl);
            }
        }

        /**
         * Both branches set the traffic screen, stop traffic and play the report; they differ only
         * in passing true to stopTraffic when the current context is already 8.
         */
        public void playTraffic(String id, String selectedEpisodeAudioUrl) {
            log("Select : Play traffic id:" + id + ", url:" + selectedEpisodeAudioUrl);

            int context = audioServiceController.getRawAudioServiceContext();

            if (context == 8) {

                audioServiceController.getTrafficHelper().setTrafficScreen(true);
                audioServiceController.stopTraffic(true);
                audioServiceController.playTraffic(false, id, selectedEpisodeAudioUrl);
            } else {

                audioServiceController.getTrafficHelper().setTrafficScreen(true);
                audioServiceController.stopTraffic(false);
                audioServiceController.playTraffic(false, id, selectedEpisodeAudioUrl);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            LogFactory.get().i(AutoMusicService.class, "onPlayFromSearch : " + query);
        }

        /**
         * Acts only while playing or buffering. Otherwise it just resyncs the session, so clients
         * see the real state.
         */
        @Override
        public void onPause() {
            // Context 6 stops the weather audio rather than pausing it, and context 8 updates the
            // request generator before stopping traffic.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("action : on pause");
                    int state = audioServiceController.getRawAudioServiceState();
                    if (state == AudioServiceController.STATE_BUFFERING ||
                            state == AudioServiceController.STATE_PLAYING) {

                        int context = audioServiceController.getRawAudioServiceContext();
                        switch (context) {
                            case 0:
                            case 2:
                            case 4:
                                log("action : on pause - pause radio");
                                audioServiceController.pauseRadio();
                                break;
                            case 1:
                                log("action : on pause - pause episode");
                                audioServiceController.pauseEpisode();
                                break;
                            case 6:
                                log("action : on pause - pause weather");
                                audioServiceController.stopWeatherAudio();
                                break;
                            case 8:
                                log("action : on pause - pause traffic");
                                audioServiceController.getTrafficHelper().updateRequestGenerator();
                                audioServiceController.stopTraffic(false);
                                break;
                        }
                    } else {
                        log("action : on pause - unknown context");
                        showCurrentPlayerState();
                    }
                }
            });
        }

        @Override
        public void onStop() {
            // Unlike onPause, the stream contexts only pause the radio, the episode is stopped,
            // and traffic stops without updating the request generator; states other than playing
            // or buffering just resync the session.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    log("action : on stop");
                    int state = audioServiceController.getRawAudioServiceState();
                    if (state == AudioServiceController.STATE_BUFFERING ||
                            state == AudioServiceController.STATE_PLAYING) {

                        int context = audioServiceController.getRawAudioServiceContext();
                        switch (context) {
                            case 0:
                            case 2:
                            case 4:
                                log("action : on stop - stop radio");
                                audioServiceController.pauseRadio();
                                break;
                            case 1:
                                log("action : on stop - stop episode");
                                audioServiceController.stopEpisode();
                                break;
                            case 6:
                                log("action : on stop - weather radio");
                                audioServiceController.stopWeatherAudio();
                                break;
                            case 8:
                                log("action : on stop - stop radio");
                                audioServiceController.stopTraffic(false);
                                break;
                        }
                    } else {
                        log("action : on stop - unknown context");
                        showCurrentPlayerState();
                    }
                }
            });
        }

        /**
         * Jumps 30 s ahead during an episode, clamped to 5 s before the end. Example: position
         * 100,000 ms and duration 120,000 ms give 130,000, which exceeds the duration, so the seek
         * goes to 115,000.
         */
        @Override
        public void onSkipToNext() {
            log("action : on SkipToNext");
            if (audioServiceController.isEpisodePlaying()) {
                int oldPosition = audioServiceController.getEpisodePosition();

                int newPosition = oldPosition + (30 * 1000);
                if (newPosition > audioServiceController.getEpisodeDuration()) {
                    newPosition = audioServiceController.getEpisodeDuration() - (5 * 1000);
                }
                audioServiceController.seekPlayingPosition(newPosition);
                log("action : rewind episode to 30 sec forward");
            }
        }

        /**
         * Jumps 30 s back, clamped at zero. Example: position 20,000 ms gives -10,000, so the seek
         * goes to 0.
         */
        @Override
        public void onSkipToPrevious() {
            log("action : on SkipToPrevious");
            if (audioServiceController.isEpisodePlaying()) {
                int oldPosition = audioServiceController.getEpisodePosition();

                int newPosition = oldPosition - (30 * 1000);
                if (newPosition < 0) newPosition = 0;
                audioServiceController.seekPlayingPosition(newPosition);
                log("action : rewind episode to 30 sec back");
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            LogFactory.get().i(AutoMusicService.class, "onCustomAction : " + action);
        }

        /**
         * Activates the session if it is not yet active, the only place in this class that does
         * so, then toggles radio between playing and paused.
         */
        public void selectRadio() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    if (!mediaSession.isActive()) mediaSession.setActive(true);
                    if (audioServiceController.isRadioPlaying()) {
                        log("Select : Pause radio");
                        audioServiceController.pauseRadio();
                    } else {
                        log("Select : Play radio");
                        audioServiceController.playRadio();
                    }
                }
            });
        }

    }

    /**
     * The notification uses MediaStyle tied to this session and a fixed id, so each call replaces
     * the previous one; the subtitle goes into the content info and no time is shown. clean
     * cancels it.
     */
    private void addNotification(String title, String subtitle) {
        Notification.Builder builder = new Notification.Builder(this);

        builder.setStyle(new Notification.MediaStyle()
                .setMediaSession(getSessionToken()));
        builder.setSmallIcon(R.drawable.icon_notifications)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentInfo(subtitle)
                .setWhen(0)
                .setShowWhen(false)
                .setUsesChronometer(false);

        NotificationManager notificationServices = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationServices.notify(R.id.android_auto_notification, builder.build());
    }

    /**
     * Publishes a state with unknown position and built metadata; the title is always set, while
     * subtitle and image are added only when non-empty.
     */
    private void displayPlayerState(int state, long actions, String title, String subtitle, String imageUri) {

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder.setActions(actions);
        stateBuilder.setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        if (!TextUtils.isEmpty(subtitle))
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        if (!TextUtils.isEmpty(imageUri))
            metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, imageUri);
        MediaMetadata metadata = metaBuilder.build();

        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setMetadata(metadata);
    }

    /**
     * No actions are set, so clients show a stopped error with no buttons.
     */
    private void showError(String title, String error) {
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime());

        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        if (!TextUtils.isEmpty(error))
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, error);
        MediaMetadata metadata = metaBuilder.build();

        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setMetadata(metadata);

        log("error : " + title + ", " + error);
    }

    /**
     * Called from unbindService and from onDestroy, so it can run more than once on one instance.
     */
    private void clean() {
        log("-----------Clean----------------");
        // Only a started provider is stopped.
        if (locationProvider != null && locationProvider.isStarted()) locationProvider.stop();

        audioServiceReceiver.unregisterReceiver(this);
        audioServiceController.getTrafficHelper().unregisterListener(trafficListener);

        // Stops the timer before closed is set, so no new position updates are scheduled.
        stopPositionTimer();

        closed = true;

        // Finalizes the object manager only when no audio controller was initialized before this
        // service prepared them.
        if (!wasAlreadyInitialized) {
            log("ObjectManager - Finalization");

            LogFactory.get().i(AutoMusicService.class, "Start finalization of object manager");
            objectManager.manager().finalization();
        } else {
            log("ObjectManager - no Finalization, have another instance");
        }

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.android_auto_notification);
    }

    @Override
    public void onDestroy() {
        // Clears the restart flag, so the next creation of the service takes the restart path in
        // checkRestart.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("DO_NOT_RESTART_SERVICE", false).commit();
        log("Destroy service");

        clean();
        // The session is released after clean; clean still publishes nothing to it.
        mediaSession.release();

        super.onDestroy();
    }

    /**
     * Overrides the Context method this service calls to unbind from another service, not a
     * callback for clients leaving; each such call runs clean.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        log("Unbind service");

        clean();
    }


    /**
     * Null until onCreate creates the session.
     */
    public MediaSession getMediaSession() {
        return mediaSession;
    }
}
