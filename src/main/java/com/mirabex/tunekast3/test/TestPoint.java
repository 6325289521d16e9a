/*
 * Holds the integer test-point codes, grouped into nested classes by the area of the app they
 * belong to; each code is a public static final int, so it can be used as a case label in a
 * tester's switch, as AutoMusicServiceTester.executeTest does with
 * TestAutoMusicService.MENU_CHECK_NEED_RELOAD. Each group uses its own numeric range: 1–2 breaking
 * news, 100s activity lifecycle, 200 test controls, 300s interstitials, 400s ad activity, 500s
 * application, 1000s data models, 2000s parsers, 3000 URI, 5000s broadcasts and playlist, then
 * 6000, 7000 and 8000 for the later groups. No two constants here share a value, so a new code
 * must avoid every value already used.
 */
package com.mirabex.tunekast3.test;

public class TestPoint {

	/**
	 * The only group whose marker annotation sets tag explicitly; the others marked with it rely
	 * on the annotation's default.
	 */
	@TestPointTag(tag = 2)
	public static class TestPlaylist {
		/**
		 * Playlist loading codes, 5100 range, kept clear of RECEIVE_BROADCAST at 5000.
		 */
		public static final int ACTIVITY_PREPARE_URL = 5100;

		public static final int ACTIVITY_LOAD_COMPLETE = 5101;

		public static final int ACTIVITY_LOAD_TIMEOUT = 5102;

		public static final int ACTIVITY_LOAD_ERROR = 5103;
	}

	/**
	 * Menu actions for received broadcasts take 5000 and 5010, the range the playlist codes keep
	 * clear of.
	 */
	public static class RECEIVE_BROADCAST {
		public static final int MENU_SEND_SMS = 5000;

		public static final int MENU_CALL_STATION = 5010;
	}

	public static class URI_TEST {
		public static final int HTTP_UTILS_GET_AD_SYNC = 3000;
	}

	/**
	 * Parser codes sit at 2000 and 2050, leaving room for more codes beside each parser.
	 */
	public static class Parser {

		public static final int AD_SYNC_DATA_PARSER = 2000;

		public static final int STATION_PROFILE_PARSER = 2050;
	}

	/**
	 * Split into blocks per model: 1000s ad sync, 1100s station profile, 1110s multistation
	 * master, 1120s traffic master.
	 */
	public static class Data {

		public static final int MODEL_AD_SYNC_DATA_INPUT = 1000;

		public static final int MODEL_AD_SYNC_DATA_PARSER_TYPE = 1001;

		public static final int MODEL_AD_SYNC_DATA = 1002;

		public static final int STATION_PROFILE_PARSER_INPUT = 1100;

		public static final int STATION_PROFILE_PARSER_JSON = 1101;

		public static final int STATION_PROFILE_LOAD_COMPLETE = 1102;

		public static final int MULTISTATION_MASTER_PARSER_DATA = 1110;

		public static final int MULTISTATION_MASTER_PARSER_JSON = 1111;

		public static final int TRAFFIC_MASTER_PLAY_ALL_PARSER_DATA = 1120;

		public static final int TRAFFIC_MASTER_LOAD_DATA = 1121;

		public static final int TRAFFIC_MASTER_PLAY_ALL_LOAD_DATA = 1122;
	}

	@TestPointTag
	public static class BreakingNews {
		public static final int INITIALIZE_SET_NEWS_URL = 1;

		public static final int INITIALIZE_CHECK_NEWS_URL = 2;
	}

	/**
	 * Lifecycle codes run from 100 to 106 with 102 not assigned.
	 */
	@TestPointTag
	public static class Activity {
		public static final int ON_CREATE = 100;

		public static final int ON_RESUME = 101;

		public static final int ON_PAUSE = 103;

		public static final int ON_PAUSE_FINISHING = 104;

		public static final int ON_DESTROY = 105;

		public static final int NEED_STOP = 106;
	}

	/**
	 * Application start-up codes, 500 and 501.
	 */
	public static class Application {
		public static final int FIRST_REQUEST = 500;
		public static final int FIRST_LOAD_STATION_PROFILE = 501;
	}

	public static class BaseAdActivityTest {
		public static final int GO_BACKGROUND = 400;

		public static final int GO_FOREGROUND = 401;

		public static final int GO_FOREGROUND_AUDIO_SERVICE_READY = 402;

		public static final int GO_FOREGROUND_IS_AUDIO_STOPPED = 403;

		public static final int GO_FOREGROUND_NEED_SPLASH = 404;

		public static final int GO_FOREGROUND_AFTER_SPLASH = 405;

		public static final int CREATE_VIDEO_REQUEST = 406;

		public static final int REQUEST_INTERSTITIAL_CREATE_REQUEST = 407;
	}

	/**
	 * Codes span 300–331; CALL_REQUEST_NEW_INTERSTITIAL is declared late but holds 301, and 316 is
	 * not assigned.
	 */
	public static class Interstitial {
		public static final int CREATE_INTERSTITIAL = 300;

		public static final int INITIALIZE_INTERSTITIAL_CONTROLLER = 302;

		public static final int LISTENER_AD_VIDEO_ACTIVITY_LAUNCHED = 303;

		public static final int LISTENER_AD_ACTIVITY_LAUNCHED = 304;

		public static final int LISTENER_ON_CLICK_AD = 305;

		public static final int LISTENER_ON_CLOSE = 306;

		public static final int LISTENER_ON_FAIL_TO_RECEIVE = 307;

		public static final int LISTENER_ON_RECEIVE_AD = 308;

		public static final int LISTENER_ON_REQUEST = 309;

		public static final int TRY_TO_DISPLAY = 310;

		public static final int CALL_DISPLAY_INTERSTITIAL = 311;

		public static final int FIRE_METADATA_RECEIVED = 312;

		public static final int START_METADATA_RECEIVER = 313;

		public static final int STOP_METADATA_RECEIVER = 314;

		public static final int CALL_RESUME = 315;

		/**
		 * Declared out of numeric order; its value fills the 301 slot between CREATE_INTERSTITIAL
		 * and INITIALIZE_INTERSTITIAL_CONTROLLER.
		 */
		public static final int CALL_REQUEST_NEW_INTERSTITIAL = 301;

		public static final int ACTIVITY_CHANGED = 317;

		public static final int DISPOSE_CONTROLLER = 318;

		public static final int START_AD_SYNC = 319;

		public static final int STOP_AD_SYNC = 320;

		public static final int AD_SYNC_UI_ADAPTER = 321;

		public static final int METADATA_RECEIVER_RECEIVE = 322;

		public static final int POLL_STOP_TIMER = 323;

		public static final int POLL_PRE_START_TIMER = 324;

		public static final int POLL_START_TIMER_IF_NO = 325;

		public static final int POLL_CAN_START_TIMER = 326;

		public static final int POLL_START_TIMER = 327;

		public static final int POLL_TIMER_STATE_NOT_STARTED = 328;

		/** Out of order: 331, the first free code, keeps it apart from POLL_TIMER_STATE_NOT_STARTED. */
		public static final int POLL_TIMER_WAIT = 331;

		public static final int POLL_TIMER_REQUEST = 329;

		public static final int POLL_REQUEST_INTERSTITIAL = 330;
	}

	@TestPointTag
	public static class TestControls {
		public static final int SINGLE_TEST_COMPLETE = 200;
	}

	public static class TestMainActivity{
		public static final int CAN_MAKE_SOME_WORK = 6000;
	}
	
	public static class TestStationLoaderHelper{
		public static final int LOAD_NAVIGATION_CONTROL_COMPLETE = 7000;
		public static final int PREPARE_CAR_PODCASTS = 7010;
	}
	
	/**
	 * Android Auto menu codes; MENU_CHECK_NEED_RELOAD is the one AutoMusicServiceTester acts on.
	 */
	public static class TestAutoMusicService{
		public static final int GET_MENU_ROOT = 8000;
		public static final int GENERATE_TEST_MENU_ITEM = 8010;
		public static final int MENU_GENERATION_COMPLETE = 8011;
		public static final int MENU_CHECK_NEED_RELOAD = 8020;
		public static final int SELECT_TEST_MENU_ITEM = 8030;
	}
}
