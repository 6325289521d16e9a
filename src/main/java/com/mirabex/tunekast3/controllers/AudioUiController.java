/*
 * Connects the playback service to the player views on screen. The media service sends broadcast
 * intents, and the receiver turns them into updates for two sets of registered views: radio
 * players and episode players, each wrapped in a ViewContainer. Button, seekbar and touch
 * listeners wired onto those views send commands back through AudioServiceController. Several
 * java.util.Timer threads track episode position, the rewind/forward preview, polled volume and
 * the auto-closing volume menu; all of their view work is posted to the main thread through
 * handlerWrapper. configure and initialize must run before views are added, and dispose
 * unregisters the receiver, cancels the volume, counting and position timers and clears both view
 * maps.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject
{
	/**
	 * Broadcast action names the receiver listens for. onReceive compares BUFFERING_RADIO with
	 * equals and the others ignoring case, so the sender's spelling of BUFFERING_RADIO must match
	 * exactly.
	 */
	public static final String BUFFERING_STREAM_PERCENT = "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingStreamPercent";

	public static final String BUFFERING_EPISODE_PERCENT = "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisodePercent";

	public static final String RECONNECTED_STREAM = "com.mirabex.SAMPLE_STATIONAudioUiController.ReconnectedStream";
	
	public static final String STREAM_ERROR = "com.mirabex.SAMPLE_STATIONAudioUiController.StreamError";

	public static final String BUFFERING_EPISODE = "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode";

	public static final String BUFFERING_RADIO = "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio";

	public static final String PLAY_RADIO = "com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio";
	
	public static final String RESUME_EPISODE = "com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode";

	public static final String PAUSE_RADIO = "com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio";

	public static final String PLAY_EPISODE = "com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode";

	public static final String PAUSE_EPISODE = "com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode";

	public static final String STOP_EPISODE = "com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode";

	public static final String EPISODE_INFO = "com.mirabex.SAMPLE_STATIONAudioUiController.EpisodeInfo";

	/**
	 * Dispatches on the intent action. A play or buffering event for one source also puts the
	 * other source's views into the paused look, so after such an event only one kind of player
	 * shows activity.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			// The intent extras go along with the episode PAUSE update, so an EPISODE_HIDE_TRACK
			// flag sent with a radio event still switches the episode track controls.
			if(BUFFERING_RADIO.equals(intentAction)) {
				updateRadioUi(BUFFERING_RADIO);
                updateEpisodeUi(AudioUiController.PAUSE_EPISODE, intent.getExtras());
			} else if(BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
				updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
				updateRadioUi(AudioUiController.PAUSE_RADIO);				
			} else if(BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
				// Buffer percentages are applied only while an episode is playing. A missing
				// Bundle skips the update, and a missing key reads as 0.
				if(audioServiceController.isEpisodePlaying()) {
					Bundle extras = intent.getExtras();
					if(extras != null) {
						int buffer = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
						// Keeps the raw percentage (for example 40), not a position in
						// milliseconds; it is volatile because the receiver and other threads may
						// touch it.
						maxAllowedPosition = buffer;
						updateProgressBuffer(buffer);
					}
				}
			} else if(BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction)) {
				// getIntExtra falls back to 0 when the sender left the percent out, which shows
				// "0" in the buffering label.
				int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
				updateStreamProgress(percent);
			} else if(PLAY_RADIO.equalsIgnoreCase(intentAction)) {
				updateRadioUi(PLAY_RADIO);	
			    updateEpisodeUi(AudioUiController.PAUSE_EPISODE, intent.getExtras());
			} else if(PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
				// Pausing the radio also blanks every episode seekbar and time label before the
				// radio views switch to their paused layout.
				resetEpisodeProgress(); 
				updateRadioUi(PAUSE_RADIO);
			} else if(PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
				// The order matters. The one-second position timer starts first. Then the seekbar
				// max and time labels are set from the service's position and duration. Only after
				// that do the icons switch to the playing look.
				startPositionTimer();
				initializeEpisodeInfoIndicators();
				updateEpisodeUi(PLAY_EPISODE, intent.getExtras());	
			    updateRadioUi(AudioUiController.PAUSE_RADIO);
			} else if(RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
				// Resume only swaps the icons. The position timer and seekbar max stay as the
				// earlier PLAY_EPISODE left them.
				updateEpisodeUi(RESUME_EPISODE, intent.getExtras());	
			    updateRadioUi(AudioUiController.PAUSE_RADIO);
			} else if(PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
				// Pause leaves the position timer running, so the seekbar keeps following the
				// service position each second.
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());	
			} else if(STOP_EPISODE.equalsIgnoreCase(intentAction)) {
				// The timer is cancelled before the progress reset, so no new ticks are scheduled
				// after the seekbars are zeroed.
				stopPositionTimer();
				resetEpisodeProgress();
				updateEpisodeUi(STOP_EPISODE, intent.getExtras());	
			} else if(RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
				// A reconnect message is shown as a dialog on the radio views; see
				// showErrorMessage for how repeats are suppressed.
				showErrorMessage(appContext.getString(R.string.stream_reconnected));
			}
		}
	};

	/**
	 * Every playback command and state query in this class goes through this collaborator.
	 * configure, initialize and dispose on this class are forwarded to it.
	 */
	@Inject
	private AudioServiceController audioServiceController;
	
	@Inject
	private ImageLoader imageLoader;

	@Inject
	private UiCalculations uiCalculations;

	@Inject
	private StorageDAO storageDAO;

	/**
	 * Created in initialize on the main looper. Timer threads and the station-profile thread post
	 * view changes through it, so they depend on initialize having run.
	 */
	private HandlerWrapper handlerWrapper;

	private Context appContext;

	/**
	 * True while a rewind or forward button is held down. The position timer then skips seekbar
	 * updates so the counted preview is not overwritten. Reads and writes happen under
	 * synchronized(this).
	 */
	private boolean stopAutoRefreshSeekBar = false;

	private boolean isClosed;

	private boolean inited = false;

	/**
	 * -1 means the mute buttons have not muted anything. Any other value is the volume saved by a
	 * mute tap, which the next tap restores.
	 */
	private int beforeMuteSoundLevel = -1;

	/**
	 * Latest episode buffer percentage from the service.
	 */
	private volatile int maxAllowedPosition;

	/**
	 * Set by every addEpisodePlayerView call; tryToSeekOn branches on it.
	 */
	private boolean isLocal = false;

	/**
	 * Radio player containers keyed by their root view; volume, stream buffering and radio state
	 * updates walk all of them.
	 */
	private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();

	/**
	 * Episode player containers keyed by root view. Every episode update, including track
	 * enable/disable, applies to all entries, not only the newest.
	 */
	private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();
	
	/**
	 * Step in milliseconds added per counting tick (+30000 or -30000) and the previewed position
	 * it builds up, both driven by the rewind/forward touch handlers.
	 */
	private int currentDelta;
	private int currentPosition;
	/**
	 * Counting tick period in milliseconds. It is also the margin the preview keeps before the end
	 * of the episode.
	 */
	private static final int COUNTING_TIMER_PERIOD = 1000;
	private Timer countingTimer;

	/**
	 * Position timer period in milliseconds; the seekbar follows playback once per second.
	 */
	public static final int TIMER_PERIOD = 1000;
	private Timer positionTimer;
	
	/**
	 * One-shot timer that closes the volume menu 5 seconds after it was shown or after the last
	 * volume drag ended.
	 */
	private Timer closeVolumeMenuTimer;

	/**
	 * Polls the service volume every 500 ms while the controller is initialized.
	 */
	private Timer volumeUpdateTimer;

	/**
	 * Guarded by messageBoxLocker; true from the moment a dialog is posted until one is cancelled.
	 */
	private boolean isMessageShowing = false;

	private Object messageBoxLocker = new Object();

	public AudioUiController() {
	}

	@Override
	public void configure(Context appContext, Object config)
	{
		// Configuration is passed straight on; this class keeps none of it.
		audioServiceController.configure(appContext, config);
	}

	@Override
	public void initialize(Context appContext, int lifecycle)
	{
		// Guarded by inited, so repeated calls register the receiver and start the volume timer
		// only once. After dispose clears the flag, a later call sets everything up again.
		if (!inited)
		{
			// Keeps the application context, not the caller's, because the singleton outlives any
			// one screen. Dialogs use a view's own context instead.
			this.appContext = appContext.getApplicationContext();
			this.isClosed = false;
			
			audioServiceController.initialize(this.appContext, lifecycle);

			// Handler on the main looper, so runnables posted from timer threads touch views on
			// the UI thread.
			this.handlerWrapper = new HandlerWrapper(this.appContext, new Handler(
					Looper.getMainLooper()), this);

			audioServiceReceiver.registerReceiver(this.appContext, getIntentFilter());
			// Starts polling volume right away, even before any radio view is registered; with an
			// empty map the polls change nothing.
			startVolumeUpdateTimer();
			
			inited = true;
		}

	}

	/**
	 * Re-syncs only the radio views with the service. Playing and buffering gives the spinner,
	 * playing alone gives the play layout, and anything else gives the paused layout.
	 */
	public void updateViewAfterResume() 
	{
		if (audioServiceController.isRadioPlaying()) {
			if(audioServiceController.isBuffering()) {
				updateRadioUi(BUFFERING_RADIO);
			} else {
				updateRadioUi(PLAY_RADIO);
			}
		} else {
			updateRadioUi(PAUSE_RADIO);
		}
	}

	@Override
	public boolean isInitialized()
	{
		return inited;
	}

	@Override
	public void dispose()
	{
		// Runs only once per initialize. It forwards dispose, unregisters the receiver and clears
		// both view maps. The volume, counting and position timers are then cancelled, so their
		// later ticks cannot post work.
		if (inited)
		{
			inited = false;
			audioServiceController.dispose();
			isClosed = true;
			this.handlerWrapper.dispose();
			this.audioServiceReceiver.unregisterReceiver(this.appContext);

			this.radioViewContainers.clear();
			this.episodeViewContainers.clear();
			
			cancelVolumeUpdateTimer();
			stopCountingTimer();
			stopPositionTimer();
		}
	}

	public void onPlayRadio(){
		audioServiceController.playRadio();
	}
	
	public void onPauseRadio(){
		audioServiceController.pauseRadio();
	}
	
	public void onPlayEpisode(){
		audioServiceController.playEpisode();
	}
	
	/**
	 * The alarm methods below pass straight through to AudioServiceController and leave the views
	 * untouched.
	 */
	public void prepareAlarm(String uri,boolean fromAssets, Runnable onPrepared){
		audioServiceController.prepareAlarm(uri,fromAssets,onPrepared);
	}
	
	public void setAlarmVolume(float volume){
		audioServiceController.setAlarmVolume(volume);
	}
	
	public void playAlarmOnce(){
		audioServiceController.playAlarmOnce();
	}

	public void playAlarmLoop(){
		audioServiceController.playAlarmLoop();
	}

	public void stopPlayAlarm(){
		audioServiceController.stopPlayAlarm();
	}

	public void shutdownAlarm(){
		audioServiceController.shutdownAlarm();
	}
	
	/**
	 * Switches the service to the given episode and starts it; playEpisode alone replays whatever
	 * episode the service already holds.
	 */
	public void onPlayEpisode(String episodeId, String episodeUrl, String episodePrerollUrl)
	{
		audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, episodePrerollUrl);
		audioServiceController.playEpisode();
	}

	public void onPauseEpisode(){
		audioServiceController.pauseEpisode();
	}
	
	/**
	 * Builds a container with every radio listener wired, under the same lock that radio updates
	 * use while iterating the map.
	 */
	public void addRadioPlayerView(ViewGroup view, ViewGroup rootLayout) 
	{
		synchronized (this) {
			radioViewContainers.put(view, createStreamViewContainer(view, rootLayout));
		}
		
	}

	/**
	 * Removing a view that was never added only logs an error; the map is left unchanged.
	 */
	public void removeRadioPlayerView(ViewGroup view) 
	{
		synchronized (this) 
		{
			if (radioViewContainers != null) 
			{
				ViewContainer viewContainer = radioViewContainers.get(view);
				if (viewContainer != null) 
				{
					radioViewContainers.remove(view);					
				}
				else 
				{
					LogFactory.get().e(AudioUiController.class,
							"ViewContainer not found! " + (view == null ? "null" : view.toString()));
				}
			}
		}
	}

	/**
	 * Chooses how a new episode view binds to playback. If the service is in raw context 1 and its
	 * current value equals episodeId, the view is bound to the live playback. If it is in that
	 * context but on another episode, the view gets a play button that switches episodes on tap.
	 * Outside that context the service is switched to this episode at once. Example: the service
	 * is playing episode A and the view is for B, so B gets the switch-on-tap container with
	 * isPlayingBefore true.
	 */
	public ViewContainer addEpisodePlayerView(ViewGroup view, 
			String episodeId, 
			String episodeUrl, 
			String episodePrerollUrl, boolean isLocal) 
	{
		this.isLocal = isLocal;
		
		// The service's getEpisodeAudioUrl value is what gets compared with episodeId below,
		// ignoring case.
		String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
		
		int audioServiceState = audioServiceController.getRawAudioServiceState();
		int audioServiceContext = audioServiceController.getRawAudioServiceContext();
		
		// raw context 1 is a podcast
		boolean isPlaying = (audioServiceState == AudioServiceController.STATE_PLAYING) ||
				(audioServiceState == AudioServiceController.STATE_BUFFERING) ;
		boolean isPause = audioServiceState == AudioServiceController.STATE_PAUSED;				
		boolean isServicePlayingPodcast = audioServiceContext == 1;
		// Empty or null on either side counts as different, so an episode without an id never
		// binds to the current playback.
		boolean isCurrentAndLastIdIdentical = !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(episodeId) && currentEpisodeId.equalsIgnoreCase(episodeId);
		
		ViewContainer viewContainer = null;
		
		// In every branch below, a preroll that isEpisodeAdComplete reports unfinished disables
		// the track controls. This runs across all episode containers, not just the new one.
		if(isServicePlayingPodcast){
			if(isPlaying){
				if(isCurrentAndLastIdIdentical){
					
					String action;
					if(audioServiceState == AudioServiceController.STATE_BUFFERING){
						action = BUFFERING_EPISODE;
					}
					else{
						action = PLAY_EPISODE;
					}
					
					// The container for the current episode copies the service's duration and
					// position into its seekbar before the icons are set.
					viewContainer = createEpisodeViewContainerForCurrent(view);
					episodeViewContainers.put(view, viewContainer);
					if(!audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
					
					// A null Bundle leaves the track controls as they are; only the icons change.
					updateEpisodeUi(action, null);
				}
				else{					
					// For another episode, the service URL is not changed here. That happens only
					// when the user taps play on this view.
					viewContainer = createEpisodeViewContainerForOther(view, true, episodeId, episodeUrl, episodePrerollUrl);
					episodeViewContainers.put(view, viewContainer);				
					if(!audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
				}
			}
			else if(isPause){
				if(isCurrentAndLastIdIdentical){
					
					viewContainer = createEpisodeViewContainerForCurrent(view);
					episodeViewContainers.put(view, viewContainer);
					
					updateEpisodeUi(PAUSE_EPISODE, null);
					if(!audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
				}
				else{
					viewContainer = createEpisodeViewContainerForOther(view, false, episodeId, episodeUrl, episodePrerollUrl);
				
					episodeViewContainers.put(view, viewContainer);
					if(!audioServiceController.isEpisodeAdComplete()){
						episodeChangePlayerTrackState(false);
					}
				}
			}
			else{
				//NOT PLAYING OR PAUSE
				viewContainer = createEpisodeViewContainerForOther(view, false, episodeId, episodeUrl, episodePrerollUrl);
				
				// Neither playing, buffering nor paused: the view gets the switch-on-tap container
				// without changing the service's episode.
				episodeViewContainers.put(view, viewContainer);
				if(!audioServiceController.isEpisodeAdComplete()){
					episodeChangePlayerTrackState(false);
				}
			}
		}
		else{
			
			// The service is not in raw context 1, so its episode URL is replaced right away and a
			// normal container with a reset seekbar is built.
			audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, episodePrerollUrl);
			synchronized (this) {
				viewContainer = createEpisodeViewContainer(view);
				episodeViewContainers.put(view, viewContainer);
				if(!audioServiceController.isEpisodeAdComplete()){
					episodeChangePlayerTrackState(false);
				}
			}
		}
		
		
		return viewContainer;
		
	}


	public void removeEpisodePlayerView(ViewGroup view) 
	{
		synchronized (this)
		{
			if (episodeViewContainers != null)
			{
				ViewContainer viewContainer = episodeViewContainers.get(view);
				if (viewContainer != null)
				{
					episodeViewContainers.remove(view);
				}
				else
				{
					LogFactory.get().e(AudioUiController.class,
							"ViewContainer not found! " + (view == null ? "null" : view.toString()));
				}
			}
		}
	}

	/**
	 * Resumes radio only when the service reports it was interrupted; otherwise it does nothing.
	 */
	public void playInterruptedRadio()
	{
		if(audioServiceController.isRadioInterrupted()) {
			onPlayRadio();
		}
	}

	public boolean isRadioStopped() {
		return audioServiceController.isRadioStopped();
	}
	
	public boolean isEpisodeStopped() {
		return audioServiceController.isEpisodeStopped();		
	}
	
	public int getRawAudioServiceState() {
		return audioServiceController.getRawAudioServiceState();
	}
	
	public void stopEpisode() {
		audioServiceController.stopEpisode();
	}

	/**
	 * Shows the radio spinner on all radio views without asking the service anything.
	 */
	public void displayRadioWaiting() {
		updateRadioUi(BUFFERING_RADIO);
	}

	public void displayRadioStopped() {
		updateRadioUi(PAUSE_RADIO);
	}

	/**
	 * Wires buttons and sizing first, then the volume bar, which needs appContext from initialize.
	 */
	private ViewContainer createStreamViewContainer(View rootView, ViewGroup rootLayout)
	{
		ViewContainer viewContainer = new ViewContainer(rootView);

		initializeStreamButton(viewContainer, rootLayout);

		initializeVolumeBar(viewContainer);
		return viewContainer;
	}

	/**
	 * For the episode the service is already on: the seekbar is filled from the service, and no
	 * reset is done.
	 */
	private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup rootView){
		ViewContainer viewContainer = new ViewContainer(rootView);
		initializeEpisodePlayButtonForCurrent(viewContainer);
		initializeEpisodeForwardButton(viewContainer);
		initializeEpisodeBackButton(viewContainer);
		initializeEpisodeProgressBarForCurrent(viewContainer);
		return viewContainer;
	}
	
	/**
	 * For a freshly switched episode. The progress reset runs over containers already in
	 * episodeViewContainers; the caller adds this container after it returns.
	 */
	private ViewContainer createEpisodeViewContainer(View rootView)
	{
		ViewContainer viewContainer = new ViewContainer(rootView);
		initializeEpisodePlayButton(viewContainer);		
		initializeEpisodeForwardButton(viewContainer);
		initializeEpisodeBackButton(viewContainer);
		initializeEpisodeProgressBar(viewContainer);

		resetEpisodeProgress();
		return viewContainer;
	}

	/**
	 * Builds a container for an episode that is not the service's current one. Rewind and forward
	 * lose their touch listeners, and the seekbar is emptied and detached from the service. A tap
	 * on play replaces this container with a normal one.
	 */
	private ViewContainer createEpisodeViewContainerForOther(final ViewGroup rootView,
			boolean isPlayingBefore,
			String episodeId, String episodeUrl, String episodePrerollUrl) {
				
		ViewContainer viewContainer = new ViewContainer(rootView);
		
		initializeEpisodePlayButtonForOther(rootView, viewContainer, isPlayingBefore, episodeId, episodeUrl, episodePrerollUrl);
		
		// A layout without the button makes findViewById return null; the resulting exception is
		// caught and logged, so building continues.
		try{
			View rewindButton = rootView.findViewById(R.id.episode_rewind_button);
		
			rewindButton.setOnTouchListener(null);
			
		}catch(Throwable th){
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
		}
		
		try{
			View forwardButton = rootView.findViewById(R.id.episode_forward_button);
			
			forwardButton.setOnTouchListener(null);
		}catch(Throwable th){
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
		}
		
		initializeEpisodeProgressBarForOther(viewContainer);

		return viewContainer;
	}

	
	/**
	 * Wires every control on a radio player. The menu, traffic and share views broadcast a
	 * menuItemClicked intent whose extra names the item. The volume menu opens with an animation
	 * and closes on a backdrop tap or after a timer.
	 */
	private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup rootLayout){
		viewContainer.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Play and pause buttons share the same toggle, so either one works whichever
				// layout is visible.
				if(audioServiceController.isRadioPlaying()){
					onPauseRadio();
				} 
				else{
					onPlayRadio();
				}
			}
		});
		
		viewContainer.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(audioServiceController.isRadioPlaying()){
					onPauseRadio();
				} 
				else{
					onPlayRadio();
				}
			}
		});

		// Tapping any connecting or buffering view pauses the radio, which stops a connection in
		// progress.
		View connectButton = viewContainer.getView(R.id.connect_image_button);
		View.OnClickListener connectingClickListener = new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				audioServiceController.pauseRadio();		
			}
		};
		connectButton.setOnClickListener(connectingClickListener);
		viewContainer.getView(R.id.buffering_image_button).setOnClickListener(connectingClickListener);
		viewContainer.getView(R.id.buffering_text_view).setOnClickListener(connectingClickListener);
		viewContainer.getView(R.id.buffering_percent_text_view).setOnClickListener(connectingClickListener);
		
		ImageView imageBackground = (ImageView)viewContainer.getView(R.id.play_image_view_background);
		// ImageView.setAlpha(int) takes 0 to 255, so 128 draws the background at about half
		// opacity.
		imageBackground.setAlpha(128);
		
		
		viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
				intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Open menu");
				appContext.sendBroadcast(intent);
			}
		});
		
		final View trafficView = viewContainer.getView(R.id.menu_traffic_view);
		// Traffic is shown only when the service's traffic helper has a non-empty URL. INVISIBLE
		// keeps the view's space in the layout.
		if (!TextUtils.isEmpty(this.getController().getTrafficHelper().getTrafficUrl())) {
			trafficView.setVisibility(View.VISIBLE);
		} else {
			trafficView.setVisibility(View.INVISIBLE);
		}
		trafficView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
				intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Traffic");
				appContext.sendBroadcast(intent);
			}
		});

		viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}

				checkSoundMute((ImageView)v);
			}
		});

		// Mute toggle: the first tap saves the current volume (say 7) and sets 0, and the next tap
		// restores 7 and clears the saved value to -1. Only the tapped icon is refreshed here; the
		// volume seekbar listener refreshes both icons when the level changes.
		View.OnClickListener listener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}

				checkSoundMute((ImageView)v);
			}
		};
		
		viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(listener);
		viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(listener);
    	
		
		viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
				intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Share");
				appContext.sendBroadcast(intent);
			}
		});
		
		// These layouts come from rootLayout, not the player view, so the volume menu can cover
		// the whole screen.
		final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout);
		final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable);
		final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);
		final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);
		
		View.OnClickListener openVolumeMenu = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				//show background with cancel option
				volumeMenuLayout.setVisibility(View.VISIBLE);
				volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
                                
				// Measuring with UNSPECIFIED gives the bar's natural height. The backdrop is then
				// sized to the screen height minus that height. For example, a 1920 px root and a
				// 300 px bar give a 1620 px backdrop above the bar.
				volumeMenuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                int volumeHeight = volumeMenuLayout.getMeasuredHeight();
                int screenHeight = rootLayout.getMeasuredHeight();
                int clickableBackgroundHeight = screenHeight - volumeHeight;

                ViewGroup.LayoutParams params = volumeMenuBackgroundLayout.getLayoutParams();
                params.height = clickableBackgroundHeight;
                volumeMenuBackgroundLayout.setLayoutParams(params);

				//show a bar
				volumeMenuLayout.startAnimation(showVolumeBarAnim);
			}
		};
		viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
		viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
		
		// The tag stores the backdrop, so the close timer can find it and close the menu by
		// calling performClick on it.
		viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
		
		// Closes the menu: hides the backdrop, stops a pending auto-close and plays the hide
		// animation. The bar is set GONE at once rather than when the animation ends.
		volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//hide background with cancel option
				volumeMenuBackgroundLayout.setVisibility(View.GONE);
				
                //kill timer
                cancelCloseVolumeMenuTimer();
				
				//hide a bar
				volumeMenuLayout.startAnimation(hideVolumeBarAnim);
				volumeMenuLayout.setVisibility(View.GONE);
			}
		});
		
		// The auto-close countdown starts only after the show animation finishes.
		showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {			
			@Override
			public void onAnimationEnd(Animation animation) {
				startCloseVolumeMenuTimer();
			}
		});
		
		hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		initializeStationButton(viewContainer);
		initializePlayerSizes(viewContainer);
	}

	/**
	 * Each call passes an R.id key and either the whole container or one view to
	 * uiCalculations.setup. Several layouts share the ui_player_button_size key so they get the
	 * same treatment.
	 */
	private void initializePlayerSizes(final ViewContainer viewContainer){
		uiCalculations.setup(R.id.main_player, viewContainer);
		
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.player_button_frame_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_view_layout));

		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view_background));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.play_image_button));		

		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_image_button_background));
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.pause_image_button));

		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.connect_image_button));		
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.buffering_image_button));
		uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
		uiCalculations.setup(R.id.ui_player_buffering_percent_size, viewContainer.getView(R.id.buffering_percent_text_view));

		uiCalculations.setup(R.id.menu_image_view, viewContainer);
		uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
		uiCalculations.setup(R.id.menu_traffic_view, viewContainer);
		uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
		uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
		uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer.getView(R.id.volume_bar_mute_image_view));
		uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);		
		uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);		
		uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);		
		
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.volume_bar_layout));		
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.bottom_controls_layout));		
				
		uiCalculations.setup(R.id.station_image_view, viewContainer);	
	}
	
	/**
	 * The station profile is read from storage on a new thread. The logo load and click wiring
	 * happen only if a profile exists. The click listener is attached on the main thread through
	 * handlerWrapper.
	 */
	private void initializeStationButton(final ViewContainer viewContainer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads the stored StationProfile, passing Boolean.FALSE as the extra parameter; a
				// null result leaves the logo and click listener unset.
				final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);

				if (stationProfile != null) {
					loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							viewContainer.getView(R.id.station_image_view)
									.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											Intent intent = new Intent();
											intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
											intent.putExtra("action_type", "web1");
											intent.putExtra("action_url", stationProfile.getWebSiteUrl());
											appContext.sendBroadcast(intent);
										}
									});
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Asks the image loader for the logo under the "logo-icon" key with the profile's md5. The
	 * bitmap is decoded in the callback, and only setImageBitmap is posted to the main thread. A
	 * null result or a failed decode leaves the current image in place.
	 */
	private void loadLogoImage(ViewContainer viewContainer, final String url, final String md5)
	{
		final ImageView stationImageView = viewContainer.getImageView(R.id.station_image_view);

		LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
		
		LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
		imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback()
		{
			@Override
			public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult)
			{
				LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
				
				if(imageLoaderResult != null) {
					LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
					
					final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
					
					if(bitmap != null) {
					
						handlerWrapper.post(new Runnable()
						{			
							@Override
							public void run() 
							{
								LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
								stationImageView.setImageBitmap(bitmap);
							}
						});				
					}
				}
			}
		}, null);
	}


	/**
	 * The icon follows the service's actual volume, so any path that brings the volume to 0 shows
	 * the muted speaker.
	 */
	private void checkSoundMute(ImageView bottomMuteImageView) {
		int soundVolume = audioServiceController.getVolume();
		if (soundVolume == 0) {
			bottomMuteImageView.setImageResource(R.drawable.speaker_mute);
		} else {
			bottomMuteImageView.setImageResource(R.drawable.speaker);
		}
	}

	/**
	 * Pauses only when the service's episode is this one and it is playing; in every other state
	 * the tap plays.
	 */
	private void initializeEpisodePlayButton(ViewContainer viewContainer) {
		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) 
				{
					onPauseEpisode();
				} 
				else 
				{
					onPlayEpisode();
				}
			}
		});
	}

	private void initializeEpisodePlayButtonForCurrent(ViewContainer viewContainer) {
		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) 
				{
					onPauseEpisode();
				} 
				else 
				{
					onPlayEpisode();
				}
			}
		});
	}
	
	/**
	 * Applies to every registered episode container. Disabling hides the time labels and disables
	 * the seekbar and both skip buttons. It is used while a preroll is unfinished and by
	 * PAUSE/STOP events that carry EPISODE_HIDE_TRACK.
	 */
	public void episodeChangePlayerTrackState(boolean enable)				
	{
		for (ViewContainer viewContainer : episodeViewContainers.values()) 
		{
			if(enable){
				viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
				viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
				
				viewContainer.getView(R.id.episode_seekbar).setEnabled(true);
				
				viewContainer.getView(R.id.episode_rewind_button).setEnabled(true);
				viewContainer.getView(R.id.episode_forward_button).setEnabled(true);
			}
			else{
				viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
				viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);				
				
				viewContainer.getView(R.id.episode_seekbar).setEnabled(false);
				
				viewContainer.getView(R.id.episode_rewind_button).setEnabled(false);
				viewContainer.getView(R.id.episode_forward_button).setEnabled(false);
			}
		}
		
	}
	
	/**
	 * On tap this view is switched to the stored episode. Its old container is removed and the
	 * service URL changed. A normal container is then built in its place, every episode view is
	 * shown buffering, and playback starts.
	 */
	private void initializeEpisodePlayButtonForOther(final ViewGroup view, ViewContainer viewContainer, final boolean isPlay, 
			final String id, final String url, final String preroll) {
		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeEpisodePlayerView(view);
				
				audioServiceController.changeEpisodeUrl(id, url, preroll);
				synchronized (this) {
					ViewContainer newViewContainer = createEpisodeViewContainer(view);
					episodeViewContainers.put(view, newViewContainer);
				}
				
				//set status buffering
				updateEpisodeUi(AudioUiController.BUFFERING_EPISODE, null);
				
				onPlayEpisode();
			}
		});
	}

	
	/**
	 * Holding forward steps the preview 30000 ms (30 s) per counting tick. Touches are consumed
	 * only while the service's episode is this one and playing.
	 */
	private void initializeEpisodeForwardButton(ViewContainer viewContainer) {		
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
		
		viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					result = handleRewindForward(event, 30000);
				}
				return result;
			}
		});		
	}

	private void initializeEpisodeBackButton(ViewContainer viewContainer) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
		
		viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogFactory.get().i(AudioUiController.class, "backward is touched");

				boolean result = false;
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					// Same handling as forward with a negative step, so each tick moves the
					// preview 30 seconds back.
					result = handleRewindForward(event, -30000);
				}
				return result;
			}
		});		
	}
	
	/**
	 * Reads position and duration once from the service. The labels are set first, then the
	 * seekbar max on every episode container.
	 */
	private void initializeEpisodeInfoIndicators() {
		int position = audioServiceController.getEpisodePosition();
		int duration = audioServiceController.getEpisodeDuration();

		updateProgressTime(position, duration);
		updateProgressMaxPosition(duration);
	}

	/**
	 * Removes the seekbar listener before zeroing it, so the resets do not reach a listener; both
	 * time labels give way to their background views.
	 */
	private void initializeEpisodeProgressBarForOther(ViewContainer episodeContainer) {
		SeekBar sb = (SeekBar) episodeContainer.getView(R.id.episode_seekbar);
		sb.setOnSeekBarChangeListener(null);
		sb.setSecondaryProgress(0);
		sb.setMax(0);
		sb.setProgress(0);
		
		episodeContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
		episodeContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
		episodeContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
		episodeContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
	}

	/**
	 * Shows the time labels and hides their backgrounds. Releasing a drag seeks the service, but
	 * only while an episode plays. Every progress change, including the timer's setProgress calls,
	 * refreshes both labels.
	 */
	private void initializeEpisodeProgressBar(ViewContainer episodeContainer) {		
		episodeContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		episodeContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		episodeContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		episodeContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
		
		((SeekBar)episodeContainer.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (audioServiceController.isEpisodePlaying()) {
					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}			
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});		
	}

	/**
	 * Same wiring as a fresh episode view, but max and progress are copied from the service first,
	 * so the bar matches current playback at once.
	 */
	private void initializeEpisodeProgressBarForCurrent(ViewContainer episodeContainer) {		
		episodeContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		episodeContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		episodeContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		episodeContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
		
		SeekBar sb = (SeekBar)episodeContainer.getView(R.id.episode_seekbar);
		sb.setMax(audioServiceController.getEpisodeDuration());
		sb.setProgress(audioServiceController.getEpisodePosition());
		
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (audioServiceController.isEpisodePlaying()) {
					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}			
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});		
	}
	

	/**
	 * On press it freezes seekbar auto-refresh, takes the service position and starts counting
	 * ticks. On release it stops counting, seeks to the counted position and resumes auto-refresh.
	 * On cancel it stops counting without seeking. Other actions, or no playing episode, return
	 * false so the event is not consumed.
	 */
	private boolean handleRewindForward(MotionEvent event, int delta) {
		if(audioServiceController.isEpisodePlaying()) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				synchronized (this) {
					stopAutoRefreshSeekBar = true;
				}
				this.currentDelta = delta;
				this.currentPosition  = audioServiceController.getEpisodePosition();
				// The counting timer fires its first tick at once, so a quick tap still moves one
				// step. For example, 60000 plus a forward tap becomes 90000; holding about two
				// seconds gives three ticks, ending at 150000.
				startCountingTimer();
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				stopCountingTimer();
				tryToSeekOn(currentPosition);
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				stopCountingTimer();
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the actions the receiver is registered for; STREAM_ERROR is included along with the
	 * others.
	 */
	private IntentFilter getIntentFilter() 
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BUFFERING_EPISODE);
		intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
		intentFilter.addAction(BUFFERING_RADIO);
		intentFilter.addAction(BUFFERING_STREAM_PERCENT);
		intentFilter.addAction(PLAY_EPISODE);
		intentFilter.addAction(PLAY_RADIO);
		intentFilter.addAction(PAUSE_EPISODE);
		intentFilter.addAction(PAUSE_RADIO);
		intentFilter.addAction(RESUME_EPISODE);
		intentFilter.addAction(STOP_EPISODE);
		intentFilter.addAction(RECONNECTED_STREAM);
		intentFilter.addAction(STREAM_ERROR);
		

		return intentFilter;
	}

	/**
	 * Restarts the one-second position tick. Each tick posts to the main thread, reads the hold
	 * flag under the controller lock, and pushes the service position into every episode seekbar
	 * unless a skip button is held.
	 */
	private synchronized void startPositionTimer() {
		if(positionTimer != null) {
			stopPositionTimer();
		}
		positionTimer = new Timer("UpdateProgressUpdateTimer");
		positionTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {					
					@Override
					public void run() {		
						int position = audioServiceController.getEpisodePosition();
						
						boolean localStopAutoRefreshSeekBar;
						
						synchronized(AudioUiController.this) {
							localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
						}
						
						if (!localStopAutoRefreshSeekBar) 
						{
							updateProgressPosition(position);
						}
					}
				});
			}
		}, 0, TIMER_PERIOD);
	}
	
	/**
	 * Cancelling the Timer stops future ticks; a runnable already posted to the handler may still
	 * run once.
	 */
	private synchronized void stopPositionTimer() {
		if(positionTimer != null) {
			
			positionTimer.cancel();
			
			positionTimer = null;
		}
	}
		
	/**
	 * Restarts the preview tick used while a skip button is held. Each tick runs on the main
	 * thread, moves currentPosition by currentDelta, clamps it and updates only the time labels;
	 * the seekbar stays still until release.
	 */
	protected synchronized void startCountingTimer() {
		if (countingTimer != null) {
			stopCountingTimer();
		}
	
		countingTimer = new Timer("SetProgressUpdateTimer");
		countingTimer.schedule(new TimerTask() {			
			
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						currentPosition += currentDelta;
						// Clamps to the range 0 to duration minus 1000. For example, with duration
						// 300000 and position 290000, a forward step gives 320000, clamped to
						// 299000.
						if (currentPosition < 0) {
							currentPosition = 0;
						}
						int duration = audioServiceController.getEpisodeDuration();
						if (currentPosition > duration - COUNTING_TIMER_PERIOD) {
							currentPosition = duration - COUNTING_TIMER_PERIOD;
						}
						updateProgressTime(currentPosition, duration);
					}

				});
			}
		},0,COUNTING_TIMER_PERIOD);
		
	}

	private synchronized void stopCountingTimer() {	
		if (countingTimer != null) {
			countingTimer.cancel();
			countingTimer = null;
		}
	}
	
	/**
	 * Seeks only while an episode is playing. Both isLocal branches make the same
	 * seekPlayingPosition call.
	 */
	public void tryToSeekOn(final int position) {
		LogFactory.get().i(AudioUiController.class, "Trying to seek to "+position);
		
		if (audioServiceController.isEpisodePlaying()) 
		{
			if(isLocal){
				audioServiceController.seekPlayingPosition(position);
			}
			else{
				audioServiceController.seekPlayingPosition(position);			
			}
		}
	}
	
	/**
	 * Sets up the volume seekbar. Its range comes from the service's max volume and its start from
	 * the current volume, and every progress change is pushed back to the service. Nothing is
	 * wired when the layout has no seekbar.
	 */
	private void initializeVolumeBar(final ViewContainer viewContainer)
	{
		final ImageView radioMuteButton = (ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view);
		final ImageView bottomRadioMuteButton = (ImageView) viewContainer.getView(R.id.bottom_mute_image_view);
		SeekBar volumeSeekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
		TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
		
		if (volumeSeekBar != null) {
			ScaleDrawable thumb = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
			// A ScaleDrawable draws nothing at level 0, so the thumb needs a non-zero level to be
			// visible.
			thumb.setLevel(1);
			volumeSeekBar.setThumb(thumb);
			volumeSeekBar.setMax(audioServiceController.getMaxVolume());
			volumeSeekBar.setProgress(audioServiceController.getVolume());
			
			volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() +"%");
			
			volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					audioServiceController.setVolume(seekBar.getProgress());
					int maxVolume = audioServiceController.getMaxVolume();
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
                    startCloseVolumeMenuTimer();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
                    cancelCloseVolumeMenuTimer();
				}

				// Fires for programmatic changes too, such as the 500 ms volume poll, which then
				// writes the same volume back to the service.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					int maxVolume = audioServiceController.getMaxVolume();
					audioServiceController.setVolume(progress);
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);

					// A drag by the user forgets the mute memory, so the next mute tap saves the
					// new level instead of restoring an old one.
					if (fromUser) {
						beforeMuteSoundLevel = -1;
					}

					checkSoundMute(radioMuteButton);
					checkSoundMute(bottomRadioMuteButton);
				}
			});
		}
	}

    /**
     * Any pending close is cancelled first, so only the latest request counts. After 5000 ms each
     * radio container's stored backdrop is clicked on the main thread, which runs the normal close
     * path. Errors per container are ignored.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();

        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
		closeVolumeMenuTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handlerWrapper.post(new Runnable()
				{
                    @Override
					public void run()
					{
                        for (ViewContainer viewContainer : radioViewContainers.values()) {
                            try {
                                View backgroundClickable = viewContainer.getView(R.id.bottom_volume_menu_image_view);
                                if(backgroundClickable != null && backgroundClickable.getTag() != null && backgroundClickable.getTag() instanceof View){
                                    ((View)backgroundClickable.getTag()).performClick();
                                }                                
                            } catch(Exception e){
                                // ignore
                            }
                        }
					}
				});
			}
		},5000);

    }

    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }
	
    /**
     * Cancels first, so the null check that follows always passes and a fresh timer is made. Every
     * 500 ms the service volume is pushed into all radio seekbars and labels, so volume changes
     * made elsewhere appear within half a second.
     */
    public void startVolumeUpdateTimer()
	{
        cancelVolumeUpdateTimer();
        if(volumeUpdateTimer == null) {
                volumeUpdateTimer = new Timer("UpdateVolumeTimer");
                volumeUpdateTimer.scheduleAtFixedRate(new TimerTask()
                {
                        @Override
                        public void run()
                        {
                                handlerWrapper.post(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                        		int maxVolume = audioServiceController.getMaxVolume();
                	                        	int volume = audioServiceController.getVolume();
                                                updateVolumeSeekbar(volume, maxVolume);
                                        }
                                });
                        }
                },0,500);
        }
	}
    
    public void cancelVolumeUpdateTimer()
	{
        if (volumeUpdateTimer != null) {
                volumeUpdateTimer.cancel();
                volumeUpdateTimer = null;
        }
	}

	public String getCurrentServiceUrl() {
		return audioServiceController.getCurrentServiceUrl();
	}

	/**
	 * Switches every radio container between three layouts. PLAY shows the play layout with an
	 * endless fade, BUFFERING shows a rotating spinner with the percent views hidden, and PAUSE
	 * shows the pause layout. Any other event string changes nothing.
	 */
	private synchronized void updateRadioUi(String event)
	{
		for (ViewContainer viewContainer : radioViewContainers.values())
		{
			if (PLAY_RADIO.equals(event))
			{
				View loadingImageView = viewContainer.getView(R.id.loading_image_view);
				loadingImageView.clearAnimation();
				
				viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);

				View imageView = viewContainer.getView(R.id.play_image_view);
				// Starts the fade-out/fade-in loop that runs until a later buffering or pause
				// event clears the view's animation.
				setAnimationsForView(imageView);
			}
			else if (BUFFERING_RADIO.equals(event))
			{
				//clear play animation
				View imageView = viewContainer.getView(R.id.play_image_view);
				imageView.clearAnimation();
				
				viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);

				View loadingImageView = viewContainer.getView(R.id.loading_image_view);
				loadingImageView.startAnimation(getRotationAnimation(2000));
				
				// The buffering label and percent views stay hidden until updateStreamProgress
				// receives a percentage.
				viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
				viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
				viewContainer.getView(R.id.buffering_percent_text_view).setVisibility(View.GONE);				
			}
			else if (PAUSE_RADIO.equals(event))
			{
				//clear play animation
				View imageView = viewContainer.getView(R.id.play_image_view);
				imageView.clearAnimation();
				
				viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.loading_image_view).clearAnimation();
				viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the play, pause and spinner views on every episode container. PLAY and RESUME give the
	 * pause icon, BUFFERING gives the spinner only, and PAUSE and STOP give the play icon.
	 */
	private synchronized void updateEpisodeUi(String event, Bundle state)
	{
		for (ViewContainer viewContainer : episodeViewContainers.values())
		{
			if (PLAY_EPISODE.equals(event) || RESUME_EPISODE.equals(event))
			{
				stopAnimation(viewContainer, R.id.episode_loading_image_view);
				viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);				
				viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
			}
			else if (BUFFERING_EPISODE.equals(event))
			{
				viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
				viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
				
				startAnimation(viewContainer, R.id.episode_loading_image_view);
			}
			else if (PAUSE_EPISODE.equals(event) || STOP_EPISODE.equals(event))
			{
				stopAnimation(viewContainer, R.id.episode_loading_image_view);
				viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
				viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);

				// With a Bundle, EPISODE_HIDE_TRACK (false when absent) decides whether track
				// controls are disabled or enabled; without one they stay as they were. The call
				// runs once per container, each time over all containers, with the same result.
				if(state != null){
					boolean hideTrack = state.getBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);
					if(hideTrack){
						episodeChangePlayerTrackState(false);
					}
					else{
						episodeChangePlayerTrackState(true);
					}
				}
			}
		}
	}

	/**
	 * Extra key read on PAUSE and STOP events; true hides the time labels and disables seeking and
	 * skipping.
	 */
	public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";
	
	/**
	 * Writes the raw level to each radio seekbar and a truncated percentage to each label. For
	 * example, volume 7 of 15 gives 46.67, shown as "46%".
	 */
	private synchronized void updateVolumeSeekbar(int volume, int maxVolume) {
		// Float division means a maxVolume of 0 yields NaN or Infinity rather than an exception;
		// the int cast turns those into 0 or Integer.MAX_VALUE.
		float volumePercent = (float)volume / maxVolume * 100;
		
		String menuVolumeValue = ((int)volumePercent) +"%";
		
		for (ViewContainer viewContainer : radioViewContainers.values())
		{
			SeekBar volumeBarPlayerSeekbar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
			TextView bottomVolumePercentLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
			
			if (volumeBarPlayerSeekbar != null) {
				volumeBarPlayerSeekbar.setProgress(volume);
			}		
			
			if (bottomVolumePercentLabel != null) {
				bottomVolumePercentLabel.setText(menuVolumeValue);
			}		
		}		
	}

	/**
	 * Clamps to 0..100 (so 130 shows "100"), then shows the number and the two buffering side
	 * views on each radio container.
	 */
	private synchronized void updateStreamProgress(int percent) {		
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}

		String progressValue = Integer.toString(percent);

		for (ViewContainer viewContainer : radioViewContainers.values()) {
			TextView tv = (TextView) viewContainer.getView(R.id.buffering_text_view);
			tv.setText(progressValue);
			tv.setVisibility(View.VISIBLE);
			
			viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
			viewContainer.getView(R.id.buffering_percent_text_view).setVisibility(View.VISIBLE);
			
			// The layout is recalculated after the text changes, because the label's content has
			// just changed.
			uiCalculations.setup(R.id.ui_player_top_buffering_margin, viewContainer.getView(R.id.buffering_text_view));
			
		}
	}
	
	/**
	 * Secondary progress is the buffered share of the seekbar max. For example, max 600000 and 40
	 * percent give 240000. The long cast keeps max times 100 from overflowing int for long
	 * episodes.
	 */
	private synchronized void updateProgressBuffer(int bufferPercent)
	{
		for (ViewContainer viewContainer : episodeViewContainers.values())
		{
			SeekBar seekbar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
			seekbar.setSecondaryProgress((int) ((long) seekbar.getMax() * bufferPercent / 100));
		}
	}

	private synchronized void updateProgressMaxPosition(int duration)
	{
		for (ViewContainer viewContainer : episodeViewContainers.values())
		{
			SeekBar seekbar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
			seekbar.setMax(duration);
		}
	}
	
	/**
	 * Formats both labels as minutes and zero-padded seconds. For example, position 125000 ms
	 * shows "2:05", and with duration 300000 the remaining 175000 shows "2:55".
	 */
	private synchronized void updateProgressTime(int position, int duration) 
	{
		for (ViewContainer viewContainer : episodeViewContainers.values())
		{
			viewContainer.setText(R.id.episode_start_time_textview, 
					String.format("%d:%02d", position / 1000 / 60, (position / 1000) % 60));
			viewContainer.setText(R.id.episode_end_time_textview, 
					String.format("%d:%02d", (duration - position) / 1000 / 60, ((duration - position) / 1000) % 60));
		}
	}

	private synchronized void updateProgressPosition(int position)
	{
		for (ViewContainer viewContainer : episodeViewContainers.values())
		{
			SeekBar seekbar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
			seekbar.setProgress(position);
		}
	}

	/**
	 * Clears labels and every seekbar value on all episode containers; the labels use "00:00", a
	 * different form from the m:ss used during playback.
	 */
	private synchronized void resetEpisodeProgress()
	{
		for (ViewContainer viewContainer : episodeViewContainers.values())
		{
			viewContainer.setText(R.id.episode_start_time_textview, "00:00");
			viewContainer.setText(R.id.episode_end_time_textview, "00:00");
			
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
			((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
		}
	}

	/**
	 * Shows the view and starts the 2-second spin only if no animation is attached, so repeated
	 * buffering events do not restart it; the view is then drawn at 150 of 255 opacity.
	 */
	private void startAnimation(ViewContainer viewContainer, int imageViewId) {
		viewContainer.setVisibility(imageViewId, View.VISIBLE);
		View imageView = viewContainer.getView(imageViewId);
		if (imageView != null && imageView.getAnimation() == null) {
			((ImageView) imageView).setAlpha(150); 
			imageView.startAnimation(getRotationAnimation(2000));
		}				
	}

	/**
	 * Hides the view and clears its animation when one is attached; the view's visibility is set
	 * GONE in every case.
	 */
	private void stopAnimation(ViewContainer viewContainer, int imageViewId) {
		viewContainer.setVisibility(imageViewId, View.GONE);
		View imageView = viewContainer.getView(imageViewId);
		if (imageView != null && imageView.getAnimation() != null) {
			imageView.clearAnimation();
		}			
	}

	/**
	 * A full turn about the view's center in the given number of milliseconds, repeated without
	 * end until cleared.
	 */
	private Animation getRotationAnimation(int duration) {
		RotateAnimation rotation = new RotateAnimation(
				0, 360, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);		
		rotation.setDuration(duration);
		rotation.setRepeatCount(Animation.INFINITE);

		return rotation;
	}
	
	/**
	 * Builds two 2-second fades whose end listeners start each other, giving an endless pulse that
	 * begins with the fade-out. It stops only when something clears the view's animation.
	 */
	private void setAnimationsForView(final View view)
	{
		final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
		final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);

		animationIn.setDuration(2000);
		animationOut.setDuration(2000);

		animationIn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.startAnimation(animationOut);
			}
		});

		animationOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.startAnimation(animationIn);
			}
		});

		view.startAnimation(animationOut);
	}

	@Override
	public boolean isClosed() {
		return this.isClosed;
	}

	public AudioServiceController getController() {
		return audioServiceController;
	}

	@Override
	public int getName()
	{
		return ObjectManager.Names.AUDIO_UI_CONTROLLER;
	}

	/**
	 * The ready listener is passed on with its handler, so it runs wherever the caller's handler
	 * runs.
	 */
	public void isReadyAsync(Runnable readyListener, Handler readyListenerHandler){
		audioServiceController.isReadyAsync(readyListener, readyListenerHandler);
	}

	/**
	 * Allows at most one round of dialogs at a time. The flag is set when a dialog is posted and
	 * cleared when a dialog is cancelled, which both the OK button and a tap outside do. One dialog
	 * is posted for each radio container that has the button frame.
	 */
	private void showErrorMessage(final String message){
		synchronized (messageBoxLocker) {
			// The flag is set under the lock before posting, so a second call that arrives before
			// any dialog appears is skipped.
			if ( ! isMessageShowing) {
				for (ViewContainer viewContainer : radioViewContainers.values()) {
					final View v = viewContainer.getView(R.id.player_button_frame_layout);
					if (v != null) {
						isMessageShowing = true;
						// View.post runs the builder on the view's UI thread. The dialog uses the
						// view's own context, because the stored application context cannot host a
						// dialog window.
						v.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
								builder.setMessage(message);
								builder.setCancelable(true);
								builder.setPositiveButton(R.string.ok_button,
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										synchronized (messageBoxLocker) {
											isMessageShowing = false;
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.setCanceledOnTouchOutside(true);
								alert.show();
							}
						});
					}
				}
			}
		}
	}
}
